/*
 * Tests that run NetUtil and RequestLoader requests against the local server at BASE and check how
 * ServerResponse classifies each answer and which error message it gives. The PUT/DELETE test
 * changes server state in order: it writes workout 9001, reads it back, deletes it, then deletes
 * it again to get a not-found failure. One case starts a JDK HttpServer of its own on a free
 * loopback port to get a reply with no body. The async test checks that the RequestLoader callback
 * runs on the main looper's thread.
 */
package com.ralvodor.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.models.WorkoutObject;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's HTTP client against the local stand-in server, and how answers are classed. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	private static final String BASE = "http://localhost:8089";
	/**
	 * The file name of a sound the server serves; downloads of it are compared byte for byte with
	 * the copy under the server's store directory.
	 */
	private static final String SOUND = "023a764819ef1702718e4421678878797a066204.wav";
	private Context mContext;

	@Before
	public void setUp() {
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void postsAFormAndClassesTheAnswer() throws Exception {
		// A form-encoded POST with a valid token should return 200 and JSON holding a non-empty
		// exercises array.
		ServerResponse ok = NetUtil.executeHttpPost(URI.create(BASE + "/exercises/lite.json"),
				NetUtil.CONTENT_TYPE_FORM_URL_ENCODED, "auth_token=YOUR_LITE_AUTH_TOKEN");
		assertTrue(ServerResponse.isServerSuccessResponse(ok));
		assertTrue(new JSONObject(ok.mResponseBody).getJSONObject("workout_exercises")
				.getJSONArray("exercises").length() > 0);

		ServerResponse refused = NetUtil.executeHttpPost(URI.create(BASE + "/exercises/lite.json"),
				NetUtil.CONTENT_TYPE_FORM_URL_ENCODED, "auth_token=nobody");
		assertEquals(401, refused.mResponseCode);
		assertFalse(ServerResponse.isServerSuccessResponse(refused));
		assertTrue(ServerResponse.isUnauthorizedResponse(refused));
		try {
			// For a 401 this method throws UserNotLoggedInException instead of returning a
			// message.
			ServerResponse.getErrorMessageForServerResponse(mContext, refused);
			fail("a 401 means the user must log in again");
		} catch (UserNotLoggedInException expected) {
		}
	}

	@Test
	public void getsTextAndDownloadsFiles() throws Exception {
		// The body arrives as a string, and the workout sits under its interval_timer key.
		String text = NetUtil.executeHttpGetToString(URI.create(BASE + "/workouts/42.json"));
		assertEquals("Quick full body",
				new WorkoutObject(new JSONObject(text).getJSONObject("interval_timer")).getTitle());

		File dest = File.createTempFile("download", ".wav");
		AtomicInteger updates = new AtomicInteger();
		// Progress updates arrive through the callback; only that at least one came is asserted.
		NetUtil.downloadFileSynchronouslyWithUpdates(URI.create(BASE + "/sounds/" + SOUND), dest,
				updates::incrementAndGet, 2);
		assertArrayEquals(Files.readAllBytes(new File("stubs/localserver/store/sounds/" + SOUND).toPath()),
				Files.readAllBytes(dest.toPath()));
		assertTrue(updates.get() >= 1);

		// a refused download carries the status (the app marks a 403 sound as bad) and the body
		try {
			// A refused download throws HttpResponseExceptionWithContent, carrying both the status
			// and the body text, trailing newline included.
			NetUtil.downloadFileSynchronously(URI.create(BASE + "/sounds/d3cf04495ef7e6c0398dca1bc505f9bcfa661ed3.wav"), dest);
			fail("withdrawn sounds are refused");
		} catch (HttpResponseExceptionWithContent e) {
			assertEquals(403, e.getStatusCode());
			assertEquals("Sound withdrawn\n", e.getResponseContent());
		}
		dest.delete();
	}

	@Test
	public void putsAndDeletesThroughTheRequestLoader() throws Exception {
		URI uri = URI.create(BASE + "/workouts/9001.json");
		JSONObject workout = new JSONObject("{\"interval_timer\":{\"id\":9001,\"title\":\"Put one\","
				+ "\"interval_sets\":[{\"interval_repetitions\":1,\"intervals\":[{\"seconds\":20,\"title\":\"Plank\"}]}]}}");
		RequestLoader loader = new RequestLoader();
		// The PUT result is checked by a GET, which must show the new title.
		assertEquals(200, loader.putJSONRequestSync(uri, workout).mResponseCode);
		assertEquals("Put one", new JSONObject(NetUtil.executeHttpGetToString(uri))
				.getJSONObject("interval_timer").getString("title"));

		assertEquals(200, loader.deleteRequestSync(uri).mResponseCode);
		// a failed DELETE never throws: the status is kept in the wrapped exception
		ServerResponse gone = loader.deleteRequestSync(uri);
		// The response code stays at NO_SERVER_RESPONSE and the body is null, yet
		// isNotFoundResponse still holds because the status comes from the wrapped exception.
		assertEquals(ServerResponse.NO_SERVER_RESPONSE, gone.mResponseCode);
		assertNull(gone.mResponseBody);
		assertTrue(ServerResponse.isNotFoundResponse(gone));

		// a reply without a body (204 No Content), from a loopback server of the test's own
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
		bare.start();
		try {
			// executeHttpPost reports the 204 without needing a body.
			assertEquals(204, NetUtil.executeHttpPost(URI.create("http://127.0.0.1:" + bare.getAddress().getPort()
					+ "/workouts/9001.json"), NetUtil.CONTENT_TYPE_JSON, workout.toString()).mResponseCode);
		} finally {
			// The server is stopped in finally, so its port is released even when the assertion
			// fails.
			bare.stop(0);
		}
	}

	@Test
	public void asyncPostAnswersOnTheCallersThread() throws Exception {
		// The callback hands its values back through these references, and the wait below polls
		// them.
		AtomicReference<ServerResponse> answer = new AtomicReference<>();
		AtomicReference<Thread> thread = new AtomicReference<>();
		new RequestLoader().postRequest(URI.create(BASE + "/exercises/pro.json"),
				NetUtil.CONTENT_TYPE_FORM_URL_ENCODED, "auth_token=YOUR_PRO_AUTH_TOKEN",
				(loader, response) -> {
					thread.set(Thread.currentThread());
					answer.set(response);
				});
		assertTrue(AppHost.waitFor(() -> answer.get() != null, 10000));
		assertTrue(ServerResponse.isServerSuccessResponse(answer.get()));
		// The callback must run on the main looper's thread, not on the thread that did the
		// request.
		assertSame(Looper.getMainLooper().getThread(), thread.get());
	}

	@Test
	public void multipartPostSendsFieldsAndImage() throws Exception {
		// The string goes out as a form field and the byte array as a file part; the server echoes
		// the field values and each file's byte count.
		Bundle params = new Bundle();
		params.putString("caption", "Morning run");
		params.putByteArray("photo", new byte[1500]);
		ServerResponse response = NetUtil.executeMultipartHttpPost(BASE + "/uploads", params);
		assertEquals(200, response.mResponseCode);
		JSONObject echo = new JSONObject(response.mResponseBody);
		assertEquals("Morning run", echo.getJSONObject("fields").getString("caption"));
		assertEquals(1500, echo.getJSONObject("files").getInt("photo"));
	}

	@Test
	public void errorMessagesFollowTheFailureKind() throws Exception {
		String fallback = "fallback";
		// 422: the server's messages, joined; without any, the default
		assertEquals("Title is too short\nToo many sets", ServerResponse.getErrorMessageForServerResponse(mContext,
				new ServerResponse(422, "{\"errors\":[\"Title is too short\",\"Too many sets\"]}"), fallback));
		assertEquals(fallback, ServerResponse.getErrorMessageForServerResponse(mContext,
				new ServerResponse(422, "{}"), fallback));
		// a status held only by the exception still classes the answer
		ServerResponse wrapped = new ServerResponse(new HttpResponseException(409, "conflict"));
		assertTrue(ServerResponse.isServerConflictResponse(wrapped));
		assertFalse(ServerResponse.isNotFoundResponse(wrapped));
		assertEquals(fallback, ServerResponse.getErrorMessageForServerResponse(mContext, wrapped, fallback));
		// only exactly 200 is success
		assertFalse(ServerResponse.isServerSuccessResponse(new ServerResponse(201, "")));
		// A null response counts as a failure rather than throwing.
		assertFalse(ServerResponse.isServerSuccessResponse(null));

		// nothing listening: no connection, and its own message
		ServerResponse refused = new RequestLoader().postJSONRequestSync(URI.create("http://127.0.0.1:1/x"),
				new JSONObject());
		assertNotNull(refused.mThrowable);
		assertTrue(ServerResponse.isNoInternetConnectionResponse(refused));
		assertFalse(ServerResponse.isServerTimeoutResponse(refused));
		assertEquals(mContext.getString(com.ralvodor.lib.R.string.please_ensure_you_have_an_internet_connection_and_try_again),
				ServerResponse.getErrorMessageForServerResponse(mContext, refused));
	}
}
