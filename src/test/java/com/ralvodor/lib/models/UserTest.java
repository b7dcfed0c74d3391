/*
 * Parses User and the social models (UserProfile, RecentUpdateObject, LikeObject, CommentObject,
 * UserList) from JSON and checks their dates, display names, links and counts. setUp sets the
 * default zone to New York before booting AppHost, and tearDown restores the previous zone.
 * WorkoutTest.signIn sets the viewing user, which decides whether getNameBasedOnPrivacy shortens a
 * name.
 */
package com.ralvodor.lib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.models.social.CommentObject;
import com.ralvodor.lib.models.social.FollowableUser.FollowState;
import com.ralvodor.lib.models.social.LikeObject;
import com.ralvodor.lib.models.social.RecentUpdateObject;
import com.ralvodor.lib.models.social.UserList;
import com.ralvodor.lib.models.social.UserProfile;
import com.ralvodor.lib.models.social.ViewingUserList.ViewingUserListType;
import com.ralvodor.lib.utils.DateUtil;

import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Users and the social models. The device zone is New York here. DateUtil keeps formatters
 * made in the zone of the moment it loads, so this class runs in a sandbox of its own (the extra
 * instrumented package only keys that sandbox) where DateUtil first loads under that zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvodor.lib.models.social")
public class UserTest {
	/**
	 * A UTC instant; in New York it is 14:30 the same day.
	 */
	private static final String CREATED = "2014-05-01T18:30:00Z";
	/**
	 * The zone in effect before the test, restored in tearDown so later classes keep it.
	 */
	private TimeZone mZone;
	private Context mContext;

	@Before
	public void setUp() {
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	static JSONObject userJson() throws Exception {
		return new JSONObject().put("id", 5).put("login_slug", "jo").put("first_name_display", "Jo")
				.put("last_name_display", "Smith").put("workouts_pro_user", true).put("created_at", CREATED);
	}

	@Test
	public void userRoundTripsThroughJsonAndPrefsInAnyZone() throws Exception {
		User user = new User(userJson());
		// Read as the UTC instant, despite the New York default zone.
		assertEquals(Instant.parse(CREATED).toEpochMilli(), user.mCreatedAt.getTime());

		JSONObject written = user.generateJSONObject();
		// Written back in UTC with the same text, not shifted to local time.
		assertEquals(CREATED, written.getString("created_at"));
		assertEquals(user.mCreatedAt, new User(written).mCreatedAt);
		assertEquals("jo", new User(written).mLoginSlug);
		// Rails full date-times (Z for UTC) read and write as UTC here too
		assertEquals(System.currentTimeMillis(), DateUtil.parseJSONTimestamp(DateUtil.formattedFullDateWithUSLocale()).getTime(), 60000);
		assertEquals(user.mCreatedAt, DateUtil.parseFullDateTime(CREATED));

		// A private prefs file of its own, apart from the app's.
		SharedPreferences prefs = mContext.getSharedPreferences("user_test", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		user.saveToPrefs(editor);
		// commit writes synchronously, so loadFromPrefs sees the values.
		editor.commit();
		User loaded = User.loadFromPrefs(prefs);
		assertEquals(user.mCreatedAt, loaded.mCreatedAt);
		assertEquals(5, loaded.mId);
		assertTrue(loaded.mIsWorkoutPro);
	}

	@Test
	public void namesFollowPrivacyAndLinksUseTheSlug() throws Exception {
		User jo = new User(userJson());
		// First name, then the last name's initial and a period.
		assertEquals("Jo S.", jo.getFirstNameAndLastInitial());
		// Viewed by another user, id 6, a profile that is not public shows the shortened name.
		WorkoutTest.signIn(new User(new JSONObject("{\"id\":6,\"login_slug\":\"someone\"}")));
		assertEquals("Jo S.", jo.getNameBasedOnPrivacy());
		// Once the profile is public, the full name shows.
		jo.setProfileIsPublic(true);
		assertEquals("Jo Smith", jo.getNameBasedOnPrivacy());
		// Signed in as the same user, id 5, with profile_public false.
		WorkoutTest.signIn(new User(userJson().put("profile_public", false)));
		// The user sees their own full name even though the profile is private.
		assertEquals("Jo Smith", new User(userJson()).getNameBasedOnPrivacy());

		assertEquals("http://localhost:8089/users/jo", jo.getProfileUrl());
		// The pro user gets a sash; a user with only an id gets none.
		assertNotNull(jo.getSashDrawable(mContext));
		assertNull(new User(new JSONObject("{\"id\":7}")).getSashDrawable(mContext));
	}

	@Test
	public void profileFollowListsAndUpdates() throws Exception {
		// An update with two comments, no likes and a like_url.
		String update = "{\"id\":1,\"text\":\"did a workout\",\"URL\":\"http://localhost:8089/a/1\",\"num_related\":0,"
				+ "\"num_comments\":2,\"num_likes\":0,\"timestamp\":\"" + CREATED + "\",\"user\":{\"id\":5},"
				+ "\"like_url\":\"http://localhost:8089/a/1/like\",\"comments\":["
				+ "{\"id\":1,\"text\":\"nice\",\"commenter_name\":\"Al\"},{\"id\":2,\"text\":\"wow\",\"commenter_name\":\"Bo\"}]}";
		// Wraps the user together with what the viewer may do.
		String viewing = "{\"user\":" + userJson() + ",\"viewer_can_edit\":false,\"viewer_can_follow\":true,\"viewer_is_following\":true}";
		UserProfile profile = new UserProfile("{\"user_profile\":{\"viewing_user\":" + viewing
				+ ",\"num_followers\":12,\"num_following\":1,"
				+ "\"followers\":{\"viewing_users\":[" + viewing + "],\"has_more\":true},"
				+ "\"following\":{\"viewing_users\":[],\"has_more\":false},"
				+ "\"profile_properties\":{\"workouts_count\":40},"
				+ "\"recent_updates\":{\"updates\":[" + update + "],\"has_more\":false}}}");
		assertTrue(profile.hasData());
		assertEquals("jo", profile.getViewingUserLoginSlug());
		assertEquals(12, profile.getNumFollowers());
		assertEquals(40, profile.getNumWorkouts());
		assertEquals(1, profile.getFollowersList().size());
		assertTrue(profile.getFollowersList().hasMore());
		assertTrue(profile.getFollowersList().get(0).viewerIsFollowing());
		assertEquals(ViewingUserListType.FOLLOWERS, ViewingUserListType.listTypeFromJsonTag("followers"));

		RecentUpdateObject item = profile.getRecentUpdatesList().get(0);
		// The update has a like_url, but nothing in it enables comments.
		assertTrue(item.canBeLiked());
		assertFalse(item.canBeCommentedOn());
		// One more comment, with surrounding whitespace trimmed.
		assertEquals("1 more comment", item.createAndNMoreCommentsSpan(mContext, 1).toString().trim());
		item.markAsLiked(new LikeObject(new JSONObject("{\"id\":3,\"liker_login_slug\":\"jo\",\"liker_name\":\"Jo & co\"}")));
		item.markAsCommented(new CommentObject(new JSONObject("{\"id\":4,\"text\":\"<3\",\"commenter_name\":\"Jo\"}")));
		assertTrue(item.isLikedByViewer());
		// Liking raises likes from 0 to 1.
		assertEquals(1, item.mNumLikes);
		// Commenting raises comments from 2 to 3, with the new comment placed first.
		assertEquals(3, item.mNumComments);
		assertEquals("<3", item.mComments.get(0).mText);
		// The liker's name appears as given, ampersand included.
		assertEquals("Jo & co likes this", item.mLikes.get(0).mUpdateStreamHtml.toString());
		assertEquals("4 people like this", LikeObject.likedByNumberOfPeopleSpan(mContext, 4).toString());

		// The state passed to the constructor is the state the listed user reports.
		UserList users = new UserList("{\"user_list\":{\"users\":[" + userJson() + "],\"has_more\":false}}", FollowState.FOLLOWING);
		assertEquals(FollowState.FOLLOWING, users.get(0).getFollowState());
		assertEquals("Jo", users.get(0).mFirstName);
	}
}
