/*
 * Collects a user name and password and signs in on a background task. The click starts
 * SignInTask, which hands the credentials to the shared AccountRepository and calls signIn. Back
 * on the main thread it either saves them in CredentialStore under the module's session or toasts
 * the refusal. A thrown error is logged and yields null, which neither finishes the screen nor
 * shows a toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.app.TORANJapp4.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.AppLog;
import com.wellaren.model.forum.AccountSession;
import com.wellaren.repository.AccountRepository;
import com.wellaren.util.AsyncTaskBase;

/**
 * Signs the module of the intent's ARG_MODULE_ID in. On success it stores the credentials, which the
 * account screen's load reads, and finishes with RESULT_OK; a refusal toasts the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {

	private ApplicationContext appContext;
	private long moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		appContext = (ApplicationContext) getApplication();
		// Without the extra the id is 0, so the sign-in and the stored credentials would both go
		// to module 0.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SignInTask().execute();
			}
		});
	}

	private final class SignInTask extends AsyncTaskBase {

		/**
		 * Field initialisers run when the click constructs the task, on the main thread, so both
		 * texts are read there and never in doInBackground.
		 */
		private final String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
		private final String password = ((EditText) findViewById(R.id.password)).getText().toString();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			try {
				// signIn sends only the credentials the repository holds, so they must be set
				// before it is called.
				appContext.accountRepository.setCredentials(userName, password);
				return appContext.accountRepository.signIn(moduleId);
			} catch (Exception ex) {
				AppLog.log(ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			AccountRepository.Result<?> signIn = (AccountRepository.Result<?>) result;
			if (signIn != null && signIn.success) {
				AccountSession session = appContext.accountRepository.getSession(moduleId);
				appContext.credentialStore.setUserName(session, userName);
				appContext.credentialStore.setPassword(session, password);
				setResult(RESULT_OK);
				finish();
			} else if (signIn != null && signIn.message != null) {
				Toast.makeText(ForumSignInActivity.this, signIn.message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
