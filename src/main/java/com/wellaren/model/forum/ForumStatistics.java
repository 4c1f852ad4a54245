/*
 * Holds the six counts that AccountRepository.call fills from same-named JSON keys, read as longs.
 */
package com.wellaren.model.forum;

/** A forum's statistics; each is null when the server didn't send it. */
public class ForumStatistics {
	public Long totalThreads;
	public Long totalPosts;
	public Long totalMembers;
	public Long activeMembers;
	public Long totalOnline;
	public Long guestOnline;
}
