/*
 * Holds app-wide constants: endpoint URLs built from one base, request tags, key names, message
 * text, seat position labels and view IDs, plus two mutable settings and a network check. Every
 * member is static, so all callers share the same values, including the non-final timeout and
 * login flag. The URL fields are computed once at class initialization, in declaration order, each
 * reading BASE_URL as it stood then. isConnectingToInternet is the only method and reads none of
 * these fields.
 */
package com.zalvivik.dragonking.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DKGlobal {

    /**
     * Request codes must differ from one another so that a permission result can be matched back
     * to the request that made it.
     */
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 1 ;
    public static final int PERMISSION_READ_CONTACTS_REQUEST_CODE = 2 ;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 3 ;
    public static final int PERMISSION_GET_ACCOUNTS_REQUEST_CODE = 4 ;

    /**
     * Every URL below is built from this base, so changing it moves all endpoints. The system
     * property dk.base_url sets it.
     */
    public static final String BASE_URL = System.getProperty("dk.base_url", "https://backend.example/api/");
    /**
     * Paths are appended with no separator, so the base must end in a slash: a base ending in /api
     * would turn this into /apiAuth/Login.
     */
    public static final String LOGIN_URL = BASE_URL + "Auth/Login";
    public static final String SIGN_UP_URL = BASE_URL + "Auth/Register";
    /**
     * Paths ending in a slash make whatever is concatenated onto them the last path segment.
     */
    public static final String PROFILE_URL = BASE_URL + "Member/GetMember/" ;
    public static final String CHANGE_PASSWORD_URL = BASE_URL + "Auth/ChangePassword";
    public static final String UPDATE_PROFILE_URL = BASE_URL + "Member/UpdateProfile/" ;
    public static final String RESET_PASSWORD_URL = BASE_URL + "Auth/ResetPassword/" ;
    /**
     * The @ and # characters here and below are plain characters of the string; this class
     * performs no substitution on them.
     */
    public static final String VALIDITY_CLUB_CHECK = BASE_URL + "Club/CheckValidity/@" ;
    public static final String VALIDITY_MEMBER_CHECK = BASE_URL + "Member/CheckValidity/@" ;
    public static final String FILE_UPLOAD_URL = BASE_URL + "File/SavePhoto";
    public static final String USER_PHOTO_URL = BASE_URL + "File/GetPhoto/";

    /**
     * Ends with access_token=, so the token text has to be concatenated directly after it.
     */
    public static final String LOGOUT_URL = BASE_URL + "Users/logout?access_token=" ;

    public static final String RACES_URL = BASE_URL +  "DkRaces";
    public static final String RACE_LIST_URL = BASE_URL +  "DkTeams/#/dkRace?access_token=";
    public static final String CREW_LIST_URL = BASE_URL +  "DkRaces/#/dkCrewconfiguration?access_token=";
    public static final String CREATE_TEAM_URL = BASE_URL +  "Team/CreateTeam";
    public static final String CREW_CONFIG_URL = BASE_URL +  "CrewConfiguration/SaveTeam";
    public static final String CREW_CONFIG_MEMBERS_URL = BASE_URL +  "CrewConfiguration/GetMembers/#";
    public static final String CREW_MEMBER_LIST_URL = BASE_URL +  "CrewConfiguration/GetTeam/#" ;
    public static final String TEAM_LIST_URL = BASE_URL +  "Team/GetTeamsCategory/@?categoryid=#" ;
    public static final String TEAM_LIST_URL_MEMBER = BASE_URL +  "Team/GetTeamsByUser/@" ;
    public static final String TEAM_FAVOURITE_LIST_URL = BASE_URL +  "Team/GetTeamsFavourite/@?categoryid=#" ;
    public static final String FAV_URL = BASE_URL + "Team/SetFavorite";
    /**
     * Holds two markers in consecutive path segments, @ first and then #.
     */
    public static final String UNFAV_URL = BASE_URL + "Team/DeleteFavorite/@/#";
    /**
     * The # sits in the path and the @ in the RoleId query value, while OrderBy and Status are
     * fixed.
     */
    public static final String MEMBER_LIST_URL =  BASE_URL + "Club/GetClubMembers/#?OrderBy=Firstname&Status=true&RoleId=@";
    public static final String TEAM_BOATSIZE_LIST_URL =  BASE_URL +  "Team/GetTeamsBoatsize/@?boatsizeid=#" ;
    public static final String TEAM_DIVISION_LIST_URL =  BASE_URL +  "Team/GetTeamsDivision/@?divisionid=#" ;
    public static final String TEAM_DISTANCE_LIST_URL =  BASE_URL +  "Team/GetTeamsDistance/@?distanceid=#" ;
    public static final String INVITE_MEMBER_URL = BASE_URL + "Member/InviteMember";
    public static final String SAVE_TEAM_MEMBER_URL = BASE_URL + "Team/SaveMembers";
    public static final String TEAM_MEMBERS_LIST_URL = BASE_URL + "Team/GetTeamMembers/#";
    public static final String TEAM_LIST_URL_COACH = BASE_URL + "DkTeams/listTeamsofUser?access_token=";
    /**
     * Plain key names sit among the URLs here and are not prefixed with BASE_URL.
     */
    public static final String CREW_COACH_ID =  "crew_coach_id";
    public static final String TEAM_CREATER =  "teamCreator";
    public static final String COPY_TEAM_URL = BASE_URL + "DkTeams/copyTeamConfiguration/?access_token=";
    public static final String BOAT_SIZE = "boatSize" ;

    public static final String PROFILE_PIC = "profilePicture" ;

    public static final String TAG_GET_PROFILE = "Get_Profile" ;
    public static final String TAG_POST_LOGIN = "Login" ;
    public static final String TAG_POST_SIGNUP = "Sign_Up" ;
    public static final String TAG_POST_LOGOUT = "Post_LogOut" ;
    public static final String TAG_CHANGE_PASSWORD = "Post_Change_Password" ;
    public static final String TAG_RESET_PASSWORD = "Post_Reset_Password" ;
    public static final String TAG_CREATE_RACE = "Post_Create_Race" ;
    public static final String TAG_GET_TEAMS = "Get_Team" ;
    public static final String TAG_POST_CREATE_MEMBER = "Post_Create_Member" ;
    public static final String TAG_GET_MEMBERS = "Get_Members" ;
    public static final String TAG_POST_COPY_TEAM = "Post_Copy_Team" ;

    /**
     * Changing any of these strings changes the key it names, so a value already stored or passed
     * under the old spelling no longer matches.
     */
    public static final String USER_ID = "user_id" ;
    public static final String ROLE_ID = "role_id" ;
    public static final String CLUB_ID = "club_id" ;
    public static final String TEAM_ID = "team_id" ;
    public static final String RACE_ID = "raceId" ;
    public static final String RACE_NAME = "raceName" ;
    public static final String CLUB_NAME = "club_name" ;
    /**
     * The key text differs from the field name, so lookups have to go through this constant.
     */
    public static final String PASSWORD = "password_next" ;
    public static final String PREFS_NAME = "DKPrefsFile";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CREW_CONFIGURATION_ID = "crew_config_id";
    public static final String IS_LOGIN = "is_login";
    public static final int BOAT_LARGE = 22;
    public static final int BOAT_SMALL = 20;
    public static final String TEAM_NAME = "TEAM_NAME";
    public static final String TEAM_GENDER = "TEAM_GENDER";

    public static final String CHECK_VALIDITY ="Check_validity";
    public static final String ISVALIDATED ="isValidated";
    public static final String FIRST_ATTEMPT ="firstAttempt";
    public static final String LASTVALIDDATE ="LastValidDate";
    public static final String TODAYMILLISEC ="TodayMilliSecond";

    public static final String USER_NAME = "userName" ;

    public static final String TAG = "DK" ;
    public static final String NO_DATA = "No Data" ;
    public static final String ERROR_LOADING_DATA = "Error While Loading Data, Please Try Later" ;
    public static final String ERROR_NO_INTERNET_CONNECTION = "No Internet Connection, Please Try Later" ;
    public static final String ERROR_RACE_NAME = "Please Enter Race Name" ;

    /**
     * Not final, so any code can replace the starting value of 10000 at run time, and every later
     * reader sees the change.
     */
    public static int RETRY_POLICY_TIMEOUT =10000;

    /**
     * Starts false as a static boolean default and can be set by any caller.
     */
    public static boolean LOGIN_IN_PROGRESS;

    /**
     * The labels follow the tag order that Utilities.memberposition decodes, so tag 7 and
     * POSITION_SEVEN both mean Left Right Sweep.
     */
    public static final String POSITION_ZERO = "Left";
    public static final String POSITION_ONE = "Right";
    public static final String POSITION_TWO = "Left Right";
    public static final String POSITION_THREE = "Sweep";
    public static final String POSITION_FOUR = "Drummer";
    public static final String POSITION_FIVE = "Left Sweep";
    public static final String POSITION_SIX = "Right Sweep";
    public static final String POSITION_SEVEN = "Left Right Sweep";
    public static final String POSITION_EIGHT = "Left Drummer";
    public static final String POSITION_NINE = "Right Drummer";
    public static final String POSITION_TEN = "Left Right Drummer";
    public static final int GVBACK_VIEW_ID = 1030 ;
    public static final int GVFRONT_VIEW_ID = 1040 ;
    public static final int SWEEP_TEXT_VIEW_ID = 1020;
    public static final int DRUMMER_TEXT_VIEW_ID = 1010;

    /**
     * POS_LEFT and POS_RIGHT repeat the text of POSITION_ZERO and POSITION_ONE.
     */
    public static final String POS_LEFT = "Left";
    public static final String POS_RIGHT = "Right";
    public static final String POS_BOTH = "Both";

    /**
     * Returns true as soon as any network known to the ConnectivityManager reports CONNECTED. It
     * returns false otherwise.
     */
    public static boolean isConnectingToInternet(Context cntx) {

        ConnectivityManager connectivity = (ConnectivityManager)cntx.getSystemService(Context.CONNECTIVITY_SERVICE);


          // A missing connectivity service counts as no connection.
          if (connectivity != null)
          {
              NetworkInfo[] info = connectivity.getAllNetworkInfo();
              // Stops at the first CONNECTED entry; a null or empty array falls through to false.
              if (info != null)
                  for (int i = 0; i < info.length; i++)
                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
                      {
                          return true;
                      }

          }
          return false;
    }
}
