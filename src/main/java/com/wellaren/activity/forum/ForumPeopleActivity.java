package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's People screen is not part of this code: an empty screen that the account card can open. */
public class ForumPeopleActivity extends AppCompatActivity {
}
