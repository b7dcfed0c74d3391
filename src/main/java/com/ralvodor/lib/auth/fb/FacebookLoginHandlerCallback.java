package com.ralvodor.lib.auth.fb;

/**
 * Callback to be implemented by activities that facebook login should call back
 * to after login is complete
 */
public interface FacebookLoginHandlerCallback {
	/** Called when the FacebookLoginHandler completes its async login task */
	public void facebookLoginComplete(boolean success);

	/** Called when the Fragment should show a dialog to confirm if the user is new to FFlow */
	public void facebookLoginConfirmNewUser();

	/** Called when the Fragment should show a dialog to rectify a conflict for the Facebook user */
	public void facebookLoginConflict();

	/** Called when the FacebookLoginHandler encounters an error */
	public void facebookLoginError(Throwable t);

	/** Called when the FacebookLoginHandler is cancelled */
	public void facebookLoginCancelled();
}
