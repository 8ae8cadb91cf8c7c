package com.zalvivik.dragonking.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.zalvivik.dragonking.CrashDialog.DialogActivity;
import com.zalvivik.dragonking.LruBitmapCache;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.TLSSocketFactory;
import com.zalvivik.dragonking.utilities.ToastHandler;
import com.zalvivik.dragonking.utilities.TypefaceUtil;

import io.fabric.sdk.android.Fabric;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Application subclass holding the singleton instance, a lazily built Volley queue and image
 * loader, and static flags passed between screens. The static values last only as long as the
 * process.
 */
public class AppController extends MultiDexApplication {

	public static final String TAG = "AppController";
	// Shown by showAlert and by DialogActivity after a crash.
	public static final String CRASH_MESSAGE = "Dragon King has unexpectedly stopped. A report has been sent to the team to fix this issue";

	private static String tempImageName;
	private static Context appContext;

	private static int memberPostion;
	private static Boolean zoomStatus;
	private static Member member;
	private static AppController mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private static Boolean profileTypeMember = false;
	private static Boolean profileTypeCoach = false;
	private static Boolean profileTypeMixed = false;
	private static Team addedTeam;
	private static String firstCrewGender;
	private static int tabpostion;
	private static Boolean updatedTeamMember=false;
	private static Boolean createdNewTeam=false;
	private static Boolean profileUpdatedfromProfile=false;
	private static int profileUpdateMemtype;
	private static Boolean profileUpdatedfromProfileforteamlist=false;
	private static Boolean firstCrewCreated=false;
	private static Boolean isProfileUpdatedforteammemberlist=false;
	private static Boolean isFirstTeamCreated=false;

	private static Boolean profileUpdatedforBoatConfig=false;
	private static Boolean profileUpdatedForMemverFragemt=false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Crashlytics is set up before the handler below, which logs through it.
		Fabric.with(this, new Crashlytics());
		appContext = getApplicationContext();
		mInstance = this;
		TypefaceUtil.overrideFont(getApplicationContext(), "SERIF",
				"fonts/Roboto-Regular.ttf");

		// Replaces the default handler rather than chaining to it. A crash is logged,
		// DialogActivity is started, then the process exits.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
				//Log error to crashlytics
				Crashlytics.logException(paramThrowable);

				Intent intent = new Intent(appContext,
						DialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces the flags, so only NEW_TASK and CLEAR_TASK take effect.
				// NEW_TASK is required when starting an activity from an application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// Ends the process once the activity start has been requested, so the app does not
				// continue in the crashed state.
				System.exit(1);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Must run in attachBaseContext, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}

	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle(CRASH_MESSAGE)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Gets the profileUpdatedForMemverFragemt flag
	 * 
	 * @return profileUpdatedForMemverFragemt
	 */
	public static Boolean getProfileUpdatedForMemverFragemt() {
		return profileUpdatedForMemverFragemt;
	}

	/**
	 * Sets the profileUpdatedForMemverFragemt flag
	 * 
	 * @param profileUpdatedForMemverFragemt
	 */
	public static void setProfileUpdatedForMemverFragemt(
			Boolean profileUpdatedForMemverFragemt) {
		AppController.profileUpdatedForMemverFragemt = profileUpdatedForMemverFragemt;
	}
	/**
	 * Gets the profileUpdatedforBoatConfig flag
	 * 
	 * @return profileUpdatedforBoatConfig
	 */
	public static Boolean getProfileUpdatedforBoatConfig() {
		return profileUpdatedforBoatConfig;
	}

	/**
	 * Sets the profileUpdatedforBoatConfig flag
	 * 
	 * @param profileUpdatedforBoatConfig
	 */
	public static void setProfileUpdatedforBoatConfig(
			Boolean profileUpdatedforBoatConfig) {
		AppController.profileUpdatedforBoatConfig = profileUpdatedforBoatConfig;
	}

	/**
	 * Gets the application instance
	 *@return mInstance - AppController instance
	 */
	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public static Boolean getIsFirstTeamCreated() {
		return isFirstTeamCreated;
	}

	public static void setIsFirstTeamCreated(Boolean isFirstTeamCreated) {
		AppController.isFirstTeamCreated = isFirstTeamCreated;
	}

	/**
	 * Creates a volley request queue if not exists; API 16 to 19 use a TLS socket factory
	 * @return RequestQueue
	 */
	public RequestQueue getRequestQueue() {
		// The queue is created once on first use and reused afterwards.
		if (mRequestQueue == null) {
            // On API 16 to 19 the queue uses a HurlStack built on TLSSocketFactory. If that
            // factory cannot be created, a default HurlStack is used instead, as on other
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HurlStack stack = null;
                try {
                    stack = new HurlStack(null, new TLSSocketFactory());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    stack = new HurlStack();
                } catch (NoSuchAlgorithmException e) {
                	e.printStackTrace();
                    Log.d("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    stack = new HurlStack();
                }
                mRequestQueue = Volley.newRequestQueue(getApplicationContext(), stack);
            } else {
                mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            }
		}
		return mRequestQueue;
	}
	
	/**
	 * Gets the isProfileUpdatedforteammemberlist flag
	 * @return isProfileUpdatedforteammemberlist
	 */
	public static Boolean getIsProfileUpdatedforteammemberlist() {
		return isProfileUpdatedforteammemberlist;
	}

	/**
	 * Sets the isProfileUpdatedforteammemberlist flag
	 * @param isProfileUpdatedforteammemberlist
	 */
	public static void setIsProfileUpdatedforteammemberlist(
			Boolean isProfileUpdatedforteammemberlist) {
		AppController.isProfileUpdatedforteammemberlist = isProfileUpdatedforteammemberlist;
	}

	/**
	 * Gets the first crew gender as string
	 * @return firstCrewGender
	 */
	public static String getFirstCrewGender() {
		return firstCrewGender;
	}

	/**
	 * Sets the first crew gender
	 * @param firstCrewGender
	 */
	public static void setFirstCrewGender(String firstCrewGender) {
		AppController.firstCrewGender = firstCrewGender;
	}

	/**
	 *Gets Imageloader instance, create one if null
	 *@return mImageLoader - ImageLoader
	 */
	public ImageLoader getImageLoader() {
		// Called first so mRequestQueue is set, because the ImageLoader is built from the field
		// directly.
		getRequestQueue();
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(this.mRequestQueue,
					new LruBitmapCache());
		}
		return this.mImageLoader;
	}

	/**
	 *Adds a request to queue with a tag
	 *@param req - Request to add to queue, tag - Tag for cancelling request
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
		// requests.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public static int getProfileUpdateMemtype() {
		return profileUpdateMemtype;
	}

	public static void setProfileUpdateMemtype(int profileUpdateMemtype) {
		AppController.profileUpdateMemtype = profileUpdateMemtype;
	}

	/**
	 *Adds a request to queue with default tag
	 *@param req - Request to add to queue
	 */
	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * Does nothing if no request was ever queued, because the queue is then still null.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public static Boolean getFirstCrewCreated() {
		return firstCrewCreated;
	}

	public static void setFirstCrewCreated(Boolean firstCrewCreated) {
		AppController.firstCrewCreated = firstCrewCreated;
	}

	public static Boolean getZoomStatus() {
		// zoomStatus has no initial value and is null until set. Unboxing it before then throws.
		return zoomStatus;
	}

	public static int getMemberPostion() {
		return memberPostion;
	}

	public static void setMemberPostion(int memberPostion) {
		AppController.memberPostion = memberPostion;
	}

	public static void setZoomStatus(Boolean zoomStatus) {
		AppController.zoomStatus = zoomStatus;
	}

	public static Member getMember() {
		return member;
	}

	public static int getTabpostion() {
		return tabpostion;
	}

	public static void setTabpostion(int tabpostion) {
		AppController.tabpostion = tabpostion;
	}

	public static void setMember(Member member) {
		AppController.member = member;
	}

	public static String getTempImageName() {
		return tempImageName;
	}

	public static void setTempImageName(String tempImageName) {
		AppController.tempImageName = tempImageName;
	}

	/**
	 * Gets profileTypeCoach
	 * @return profileTypeCoach
	 */
	public static Boolean getProfileTypeCoach() {
		return profileTypeCoach;
	}

	/**
	 * Gets profileTypeMember
	 * @return profileTypeMember
	 */
	public static Boolean getProfileTypeMember() {
		return profileTypeMember;
	}

	/**
	 * Gets profileTypeMixed
	 * @return profileTypeMixed
	 */
	public static Boolean getProfileTypeMixed() {
		return profileTypeMixed;
	}

	/**
	 * Sets profileTypeCoach
	 * @param profileTypeCoach
	 */
	public static void setProfileTypeCoach(Boolean profileTypeCoach) {
		AppController.profileTypeCoach = profileTypeCoach;
	}

	/**
	 * Sets profileTypeMember
	 * @param profileTypeMember
	 */
	public static void setProfileTypeMember(Boolean profileTypeMember) {
		AppController.profileTypeMember = profileTypeMember;
	}

	/**
	 * Sets profileTypeMixed
	 * @param profileTypeMixed
	 */
	public static void setProfileTypeMixed(Boolean profileTypeMixed) {
		AppController.profileTypeMixed = profileTypeMixed;
	}

	/**
	 * Gets addedTeam
	 * @return addedTeam
	 */
	public static Team getAddedTeam() {
		return addedTeam;
	}

	/**
	 * Sets addedTeam
	 * @param addedTeam
	 */
	public static void setAddedTeam(Team addedTeam) {
		AppController.addedTeam = addedTeam;
	}

	/**
	 * Gets the updatedTeamMember flag
	 * @return updatedTeamMember
	 */
	public static Boolean getUpdatedTeamMember() {
		return updatedTeamMember;
	}

	/**
	 * Sets the updatedTeamMember flag
	 * @param updatedTeamMember
	 */
	public static void setUpdatedTeamMember(Boolean updatedTeamMember) {
		AppController.updatedTeamMember = updatedTeamMember;
	}

	/**
	 * Gets the profileUpdatedfromProfileforteamlist flag
	 * 
	 * @return profileUpdatedfromProfileforteamlist
	 */
	public static Boolean getProfileUpdatedfromProfileforteamlist() {
		return profileUpdatedfromProfileforteamlist;
	}

	/**
	 * Sets the profileUpdatedfromProfileforteamlist flag
	 * 
	 * @param profileUpdatedfromProfileforteamlist
	 */
	public static void setProfileUpdatedfromProfileforteamlist(
			Boolean profileUpdatedfromProfileforteamlist) {
		AppController.profileUpdatedfromProfileforteamlist = profileUpdatedfromProfileforteamlist;
	}

	/**
	 * Gets the profileUpdatedfromProfile flag
	 * 
	 * @return profileUpdatedfromProfile
	 */
	public static Boolean getprofileUpdatedfromProfile() {
		return profileUpdatedfromProfile;
	}

	/**
	 * Sets the profileUpdatedfromProfile flag
	 * 
	 * @param profileUpdatedfromProfile
	 */
	public static void setprofileUpdatedfromProfile(Boolean profileUpdatedfromProfile) {
		AppController.profileUpdatedfromProfile = profileUpdatedfromProfile;
	}

	/**
	 * Gets true if new team is created
	 * @return createdNewTeam
	 */
	public static Boolean getCreatedNewTeam() {
		return createdNewTeam;
	}

	/**
	 * Sets true if new team is created
	 * @param createdNewTeam
	 */
	public static void setCreatedNewTeam(Boolean createdNewTeam) {
		AppController.createdNewTeam = createdNewTeam;
	}

	/**
	 * Shows a toast using the application context
	 * @param msg
	 */
	public static void showToastFromAppcontroller(String msg) {
		// appContext is set in onCreate, so calls made earlier pass null.
		ToastHandler.showToast(appContext, msg);
	}
}
