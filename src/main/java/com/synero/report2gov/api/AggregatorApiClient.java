/*
 * Wraps the aggregator web service's HTTP endpoints in one shared client per process. Each public
 * method builds a URL from the configured API base plus a sub-path, sends form fields, query
 * parameters or files through one ThreadSafeWebServiceClient, and turns the text reply into a
 * boolean, a number, JSON or a contract object. Transport and parse failures are wrapped in
 * ApiException. Most calls after login go through retry helpers: they treat a "{}" reply, a null
 * binary stream or an HTTP 403 as an expired session, log in again with the credentials held in
 * SessionManager's UserProfile, and repeat the call once. Login and registration share one lock,
 * and request, attachment and settings pulls share another.
 */
package com.synero.report2gov.api;

import android.content.Context;
import android.util.Log;

import com.am.api.ApiException;
import com.am.http.ThreadSafeWebServiceClient;
import com.am.http.WebServiceException;
import com.google.android.c2dm.C2DMessaging;
import com.synero.report2gov.Config;
import com.synero.report2gov.api.contracts.Account;
import com.synero.report2gov.api.contracts.Preferences;
import com.synero.report2gov.api.contracts.RequestObject;
import com.synero.report2gov.api.contracts.RequestType;
import com.synero.report2gov.api.contracts.RequestUpdateObject;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the single instance through getInstance, because the constructor is private.
 */
public class AggregatorApiClient {

    /**
     * Outcome of login, decoded from the JSON reply: a banned flag wins over everything else, and
     * a successful login counts as success only when the account is also verified.
     */
    public static enum LoginStatus {
        loginFailed,
        accountBanned,
        notVerified,
        success
    }

    /**
     * Created on the first getInstance call and returned unchanged afterwards, so the context
     * passed on later calls is ignored.
     */
    private static AggregatorApiClient instance;

    /**
     * One HTTP client serves every call, so cookies the server sets are kept in the shared store
     * and sent with later requests.
     */
    private ThreadSafeWebServiceClient webServiceClient;
    /**
     * Application context from getInstance, used for Config, SessionManager and GCM registration
     * id lookups.
     */
    private Context context;
    /**
     * Serializes addRequest, pullRequestUpdates, pullRequestPhotos, pullUiButtons,
     * pullAppSettings, pullMaxFileSize and pullMaxRequestSize against each other.
     */
    private Object requestOperationsLock = new Object();
    /**
     * Serializes login and register; because the retry helpers call login, a re-login triggered by
     * any call also waits on this lock.
     */
    private Object authOperationsLock = new Object();


    private AggregatorApiClient(Context context) {
        this.context = context;
        // The user agent is built once here and handed to the client, which sends it with its
        // requests.
        String userAgent = UserAgentString.build(context);
        webServiceClient = new ThreadSafeWebServiceClient(userAgent);
        // Cookies go into the store returned by PersistentCookieStore for this context, shared by
        // every call made through this client.
        webServiceClient.setCookieStore(PersistentCookieStore.getInstance(context));
    }

    public static AggregatorApiClient getInstance(Context context) {
        if (instance == null)
            instance = new AggregatorApiClient(context.getApplicationContext());
        return instance;
    }


    /**
     * Joins the API base from Config, the sub-path and an optional query string; for example, with
     * base B, sub-path "files/list/" and req=7 this gives B + "files/list/?req=7". A null or empty
     * pair list adds no '?' at all.
     */
    private String buildWebMethodUrl(String subPath, List<NameValuePair> nameValuePairs) {
        StringBuilder builder = new StringBuilder(Config.instance(context).getApiUrl());
        builder.append(subPath);
        if (nameValuePairs != null && nameValuePairs.size() > 0) {
            builder.append('?');
            // URLEncodedUtils form-encodes each name and value as UTF-8 and joins the pairs with
            // '&', so a value "a b" is sent as "a+b".
            builder.append(URLEncodedUtils.format(nameValuePairs, "UTF-8"));
        }
        return builder.toString();
    }

    private String buildWebMethodUrl(String subPath) {
        return buildWebMethodUrl(subPath, null);
    }

    /**
     * Passes a fresh mutable list because the three-argument overload appends the brand header to
     * whatever list it is given.
     */
    private String postAndRetry(String url, List<NameValuePair> formParams) throws WebServiceException, ApiException {
        return postAndRetry(url, formParams, new LinkedList<NameValuePair>());
    }


    // An empty "{}" reply is treated as an expired session: log in again and retry once.
    private String getAndRetry(String url) throws WebServiceException, ApiException {
        // GET requests sent here carry no brand header, unlike those sent through postAndRetry.
        String result = webServiceClient.get(url);
        if ("{}".equals(result)) {
            Log.d("DEBUG", "POSSIBLE SESSION EXPIRATION. RETRYING");
            UserProfile profile = SessionManager.getInstance(this.context).getUserProfile();
            String login = profile.getUserLogin();
            String password = profile.getPassword();
            // The LoginStatus returned by login is ignored, so the second request runs even after
            // a failed login, and a second "{}" reply is returned to the caller unchanged.
            login(login, password);
            result = webServiceClient.get(url);
        }
        return result;
    }

    /**
     * Adds the brand header to the caller's customHeaders list, so that list must be mutable and
     * is changed by the call. The retry after a "{}" reply resends the same form fields and the
     * same single brand header.
     */
    private String postAndRetry(String url, List<NameValuePair> formParams, List<NameValuePair> customHeaders) throws WebServiceException, ApiException {

        int brandId = Config.instance(this.context).getBrandId();
        // Added once, before the first post, so the retried post does not carry a duplicate brand
        // header.
        customHeaders.add(new BasicNameValuePair("brand", String.valueOf(brandId)));
        String result = webServiceClient.post(url, formParams, customHeaders);
        if ("{}".equals(result)) {
            Log.d("DEBUG", "POSSIBLE SESSION EXPIRATION. RETRYING");
            UserProfile profile = SessionManager.getInstance(this.context).getUserProfile();
            String login = profile.getUserLogin();
            String password = profile.getPassword();
            login(login, password);
            result = webServiceClient.post(url, formParams, customHeaders);
        }
        return result;
    }

    /**
     * Fetches binary content with getBinary. A null stream is taken as an expired session, so it
     * logs in again and retries once. It can still return null.
     */
    private InputStream getBinaryAndRetry(String url) throws WebServiceException, ApiException {
        InputStream result = webServiceClient.getBinary(url);
        if (result == null) {
            UserProfile profile = SessionManager.getInstance(this.context).getUserProfile();
            String login = profile.getUserLogin();
            String password = profile.getPassword();
            // A failed re-login throws ApiException out of this method; getFileAttachment catches
            // that and returns null.
            login(login, password);
            result = webServiceClient.getBinary(url);
        }
        return result;
    }


    // Retries the upload once after re-login when the server answers 403; other errors yield "".
    private String postAndRetryHttp403(String url, List<String> filePaths) throws ApiException, WebServiceException {
        String result = "";
        try {
            result = webServiceClient.postMultipartAttachment(url, filePaths);
        } catch (WebServiceException e) {
            // Only a 403 triggers a re-login. Any other status is dropped and "" is returned,
            // which addFiles then rejects, because new JSONArray("") throws a JSONException.
            if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                UserProfile profile = SessionManager.getInstance(this.context).getUserProfile();
                String login = profile.getUserLogin();
                String password = profile.getPassword();
                login(login, password);
                // A failure on this second attempt is not caught here and propagates as
                // WebServiceException.
                result = webServiceClient.postMultipartAttachment(url, filePaths);
            }
        }

        return result;

    }


    /**
     * Posts the credentials directly rather than through postAndRetry, because postAndRetry calls
     * login whenever it gets a "{}" reply and would re-enter this method. The brand header is
     * added here by hand for the same reason.
     */
    public LoginStatus login(String email, String password) throws ApiException {

        // The lock is held for the whole round trip, so concurrent re-logins from several retry
        // helpers happen one after another.
        synchronized (this.authOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("pwd", password));
            int brandId = Config.instance(this.context).getBrandId();
            List<NameValuePair> headers = new LinkedList<NameValuePair>();
            headers.add(new BasicNameValuePair("brand", String.valueOf(brandId)));

            String url = this.buildWebMethodUrl("account/login/");
            String response = "";
            try {
                response = this.webServiceClient.post(url, params, headers);
                JSONObject jsonObject = new JSONObject(response);
                // optBoolean reads a missing flag as false. For example,
                // {"success":true,"verified":false} gives notVerified,
                // {"banned":true,"success":true} gives accountBanned, and {} gives loginFailed.
                LoginStatus status = LoginStatus.loginFailed;
                if (jsonObject.optBoolean("banned")) {
                    status = LoginStatus.accountBanned;
                } else if (jsonObject.optBoolean("success")) {
                    if (jsonObject.optBoolean("verified")) {
                        status = LoginStatus.success;
                    } else {
                        status = LoginStatus.notVerified;
                    }
                }
                return status;
            } catch (WebServiceException e) {
                throw new ApiException("Failed to login.\nURL = " + url, e);
            } catch (JSONException e) {
                // The JSONException is not attached as the cause; the raw reply is put in the
                // message instead.
                throw new ApiException("Failed to login.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }


    }

    /**
     * Posts with no form fields through postAndRetry, so a "{}" reply causes a re-login and a
     * retry. Boolean.valueOf returns true only for "true" in any letter case, so any other reply,
     * including a second "{}", reads as false.
     */
    public boolean isSessionValid() throws ApiException {
        String url = this.buildWebMethodUrl("account/status/");
        try {
            String response = this.postAndRetry(url, null);
            return Boolean.valueOf(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to retreive session state.\nURL = " + url, e);
        }
    }

    /**
     * Uses the client directly rather than a retry helper, so a "{}" reply gives false instead of
     * a re-login.
     */
    public boolean newPassword(String email) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        int brandId = Config.instance(this.context).getBrandId();
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new BasicNameValuePair("brand", String.valueOf(brandId)));
        String url = this.buildWebMethodUrl("account/newpassword/");
        try {
            String response = this.webServiceClient.post(url, params, headers);
            return Boolean.valueOf(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to reset the password.\nURL = " + url, e);
        }
    }

    /**
     * Returns the reply text itself when it reads as true. Otherwise the reply must be a JSON
     * array, and the "desc" string of its first element is returned; for example, [{"desc":"X"}]
     * yields "X". A reply that is neither raises ApiException, and so does an empty array.
     */
    public String register(String firstname, String lastname,
                           String email, String password) throws ApiException {
        String response = "";
        synchronized (this.authOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("fname", firstname));
            params.add(new BasicNameValuePair("lname", lastname));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("pwd", password));
            int brandId = Config.instance(this.context).getBrandId();
            List<NameValuePair> headers = new LinkedList<NameValuePair>();
            headers.add(new BasicNameValuePair("brand", String.valueOf(brandId)));
            String url = this.buildWebMethodUrl("account/register/");
            try {
                response = this.webServiceClient.post(url, params, headers);
                // Boolean.valueOf ignores letter case, so a reply of "TRUE" is also returned as
                // is.
                if (!Boolean.valueOf(response)) {
                    response = new JSONArray(response).getJSONObject(0).getString("desc");
                }
                return response;
            } catch (WebServiceException e) {
                throw new ApiException("Failed to register account.\nURL = " + url, e);
            } catch (JSONException e) {
                throw new ApiException("Failed to register account.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }
    }

    /**
     * Posts the email with the brand header directly, without re-login on "{}", and reads the
     * reply with Boolean.valueOf.
     */
    public boolean resendVerification(String email) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        int brandId = Config.instance(this.context).getBrandId();
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new BasicNameValuePair("brand", String.valueOf(brandId)));
        String url = this.buildWebMethodUrl("account/resendverification/");
        try {
            String response = this.webServiceClient.post(url, params, headers);
            return Boolean.valueOf(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to resend verification account.\nURL = " + url, e);
        }
    }

    /**
     * Posts an empty form with only the brand header and no retry; the reply text is not examined,
     * so only a WebServiceException counts as failure.
     */
    public void logout() throws ApiException {
        String url = this.buildWebMethodUrl("account/logout/", null);
        int brandId = Config.instance(this.context).getBrandId();
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new BasicNameValuePair("brand", String.valueOf(brandId)));
        try {
            this.webServiceClient.post(url, new LinkedList<NameValuePair>(), headers);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to logout.\nURL = " + url, e);
        }
    }

    /**
     * Sends all eleven fields through postAndRetry. The reply must parse as a JSON array: an empty
     * array means success, and a non-empty one is thrown as an AggregatorApiException built from
     * that array.
     */
    public void updateAccount(String firstName, String lastName, String email,
                              String phone, String altPhone, String password,
                              String addr1, String addr2, String city, String state,
                              String zip) throws ApiException {

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("fname", firstName));
        params.add(new BasicNameValuePair("lname", lastName));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("altphone", altPhone));
        params.add(new BasicNameValuePair("pwd", password));
        params.add(new BasicNameValuePair("addr1", addr1));
        params.add(new BasicNameValuePair("addr2", addr2));
        params.add(new BasicNameValuePair("city", city));
        params.add(new BasicNameValuePair("state", state));
        params.add(new BasicNameValuePair("zip", zip));
        String url = this.buildWebMethodUrl("account/update/");
        String response = "";
        try {
            response = postAndRetry(url, params);
            JSONArray arr = new JSONArray(response);
            if (arr.length() > 0)
                throw new AggregatorApiException(arr);

        } catch (WebServiceException e) {
            throw new ApiException("Failed to update account.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to update account.\nRESPONSE = " + response + "\nURL = " + url);
        }

    }

    /**
     * Returns null when the reply is still "{}" after the re-login retry. Otherwise every field is
     * read with getString or getBoolean, so a single missing key makes the call fail with
     * ApiException rather than return a partial Account.
     */
    public Account getAccount() throws ApiException {
        Account account = null;
        String url = this.buildWebMethodUrl("account/get/", null);
        String response = "";
        // The profile is read before the request; only its verified flag is updated, and only when
        // an Account is actually built.
        UserProfile profile = SessionManager.getInstance(this.context).getUserProfile();
        try {
            response = this.getAndRetry(url);
            if (!response.equals("{}")) {
                JSONObject json = new JSONObject(response);
                account = new Account();
                account.firstName = json.getString("fname");
                account.lastName = json.getString("lname");
                account.email = json.getString("email");
                account.phone = json.getString("phone");
                account.altPhone = json.getString("altphone");
                account.addr1 = json.getString("addr1");
                account.addr2 = json.getString("addr2");
                account.verified = json.getBoolean("verified");
                account.city = json.getString("city");
                account.state = json.getString("state");
                account.zip = json.getString("zip");
                profile.setVerified(account.verified);
            }
            return account;
        } catch (WebServiceException e) {
            throw new ApiException("Failed to get account.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to get account.\nRESPONSE = " + response + "\nURL = " + url);
        }
    }


    /**
     * Sends the brand as a form field rather than a header, through the plain post without
     * re-login. The email and old registration id are sent only when neither null nor empty;
     * "".equals(null) is false, so a null value falls through to the null check and is skipped.
     */
    public void registerC2dm(int brand, String email, String id, String oldId) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("brand", String.valueOf(brand)));
        params.add(new BasicNameValuePair("regid", id));
        if (!"".equals(email) && email != null)
            params.add(new BasicNameValuePair("email", email));
        if (!"".equals(oldId) && oldId != null)
            params.add(new BasicNameValuePair("oldregid", oldId));
        String url = this.buildWebMethodUrl("androidgcm/register/");
        try {
            String response = this.webServiceClient.post(url, params);
            // Success is recognised only by this exact reply text; any other text, even one the
            // server meant as success, raises ApiException.
            if (!"200 / OK".equals(response)) {
                throw new ApiException("Failed to register for GCM messages.\nREGID = " + id);
            }
        } catch (WebServiceException e) {
            throw new ApiException("Failed to register for GCM messages.\nURL = " + url, e);
        }

    }

    /**
     * Parses the whole reply as a long; a non-numeric reply, such as a second "{}" after the
     * retry, becomes an ApiException. String.valueOf turns a null comment into the text "null".
     */
    public long addComment(long requestId, String comment) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("req", String.valueOf(requestId)));
        params.add(new BasicNameValuePair("comment", String.valueOf(comment)));
        String url = this.buildWebMethodUrl("comments/add/");
        String response = "";
        try {
            response = this.postAndRetry(url, params);
            return Long.valueOf(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to add comment.\nURL = " + url, e);
        } catch (NumberFormatException e) {
            throw new ApiException("Failed to add comment.\nRESPONSE = " + response + "\nURL = " + url);
        }
    }

    /**
     * The request id travels in the URL query, because the body carries the multipart file upload;
     * for example, id 42 gives the sub-path "files/add/?id=42". The reply is only checked to be a
     * JSON array, and its content is discarded.
     */
    public void addFiles(long requestId, List<String> filesList) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("id", String.valueOf(requestId)));
        String url = this.buildWebMethodUrl("files/add/", params);
        String response = "";
        try {
            response = this.postAndRetryHttp403(url, filesList);
            new JSONArray(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to add photos.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to add photos.\nRESPONSE = " + response + "\nURL = " + url);
        }

    }


    /**
     * Returns the "customer" value of the first element of the array reply. An empty array or a
     * missing key raises a JSONException, which is reported together with both coordinates.
     */
    public long geo(double latitude, double longtitude) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longtitude)));
        String url = this.buildWebMethodUrl("locations/geo/");
        String response = "";

        try {
            response = this.postAndRetry(url, params);
            JSONArray json = new JSONArray(response);
            return json.getJSONObject(0).getLong("customer");
        } catch (WebServiceException e) {
            throw new ApiException("Failed to perform reverse geocoding.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to perform reverse geocoding.\nRESPONSE = " + response + "\nURL = " + url + "\nLat: " + String.valueOf(latitude) + "\nLon: " + String.valueOf(longtitude));
        }

    }


    /**
     * Sends no form fields; the stored C2DM registration id goes in a gcm_reg_id header, and
     * postAndRetry adds the brand header beside it. All nine fields of the first array element are
     * required, so any missing key fails the whole call.
     */
    public Preferences getPreferences() throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        String url = this.buildWebMethodUrl("preferences/get/");
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new BasicNameValuePair("gcm_reg_id", C2DMessaging
                .getRegistrationId(this.context.getApplicationContext())));

        String response = "";
        try {
            response = this.postAndRetry(url, params, headers);
            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
            Preferences result = new Preferences();
            result.push = jsonObject.getBoolean("push");
            result.email = jsonObject.getBoolean("email");
            result.sms = jsonObject.getBoolean("sms");
            result.smsbits = jsonObject.getInt("smsbits");
            result.phone = jsonObject.getBoolean("phone");
            result.phonebits = jsonObject.getInt("phonebits");
            result.mail = jsonObject.getBoolean("mail");
            result.acccountPhone = jsonObject.getString("acct_phone");
            result.acccountAltPhone = jsonObject.getString("acct_altphone");
            return result;

        } catch (WebServiceException e) {
            throw new ApiException("Failed to get preferences.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to get preferences.\nRESPONSE = " + response + "\nURL = " + url);
        }
    }

    /**
     * Sends only the seven notification flags and bit fields; the two account phone fields that
     * getPreferences reads are not posted back. Booleans are sent as "true" or "false", ints as
     * decimal text, and the reply is read with Boolean.valueOf.
     */
    public boolean updatePreferences(Preferences prefs) throws ApiException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("push", String.valueOf(prefs.push)));
        params.add(new BasicNameValuePair("email", String.valueOf(prefs.email)));
        params.add(new BasicNameValuePair("sms", String.valueOf(prefs.sms)));
        params.add(new BasicNameValuePair("smsbits", String.valueOf(prefs.smsbits)));
        params.add(new BasicNameValuePair("phone", String.valueOf(prefs.phone)));
        params.add(new BasicNameValuePair("phonebits", String.valueOf(prefs.phonebits)));
        params.add(new BasicNameValuePair("mail", String.valueOf(prefs.mail)));
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new BasicNameValuePair("gcm_reg_id", C2DMessaging
                .getRegistrationId(this.context.getApplicationContext())));


        String url = this.buildWebMethodUrl("preferences/update/");
        try {
            String response = this.postAndRetry(url, params, headers);
            return Boolean.valueOf(response);
        } catch (WebServiceException e) {
            throw new ApiException("Failed to update preferences.\nURL = " + url, e);
        }

    }



    /**
     * A JSON object reply is parsed with RequestObject.fromJson. Any JSONException, whether from
     * the object parse or from fromJson, leads to a second attempt to read the reply as an error
     * array, thrown as AggregatorApiException; a reply that is neither an object nor an array
     * gives ApiException with the array parse error as its cause.
     */
    public RequestObject addRequest(long type, String location,
                                    double lat, double lng,
                                    String detail) throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("type", String.valueOf(type)));
            params.add(new BasicNameValuePair("location", location));
            params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
            params.add(new BasicNameValuePair("lng", String.valueOf(lng)));
            params.add(new BasicNameValuePair("detail", detail));
            String url = this.buildWebMethodUrl("requests/add/");
            String response = "";
            try {
                response = this.postAndRetry(url, params);
                JSONObject jsonObject = new JSONObject(response);
                return RequestObject.fromJson(jsonObject);
            } catch (WebServiceException e) {
                throw new ApiException("Failed to add request.\nURL = " + url, e);
            } catch (JSONException e) {
                try {
                    JSONArray arr = new JSONArray(response);
                    throw new AggregatorApiException(arr);
                } catch (JSONException e2) {
                    throw new ApiException("Failed to add request.\nRESPONSE = " + response + "\nURL = " + url, e2);
                }
            }
        }


    }

    public RequestUpdateObject pullRequestUpdates(long since) throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            // since is in milliseconds, and integer division turns it into whole seconds; for
            // example, 90500 is sent as "90".
            params.add(new BasicNameValuePair("since", String.valueOf(since / 1000)));
            String url = this.buildWebMethodUrl("requests/updates/", params);
            String response = "";
            try {
                // A reply that is still "{}" after the retry parses as an empty object and is
                // passed to RequestUpdateObject.fromJson.
                response = this.getAndRetry(url);
                JSONObject jsonObject = new JSONObject(response);
                return RequestUpdateObject.fromJson(jsonObject);
            } catch (WebServiceException e) {
                throw new ApiException("Failed to pull requests updates.\nURL = " + url, e);
            } catch (JSONException e) {
                throw new ApiException("Failed to pull requests updates.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }
    }

    /**
     * The sub-path is built without query pairs, so no '?' is present yet and one is appended by
     * hand; attachment 15 gives the base plus "files/get/?id=15".
     */
    public String attachmentUrl(long attachmentId) {
        String url = this.buildWebMethodUrl("files/get/");
        return url + "?id=" + String.valueOf(attachmentId);
    }

    /**
     * Every exception, including a failed re-login, is swallowed and yields null, as does a null
     * stream on the second try, so callers must check for null.
     */
    public InputStream getFileAttachment(String url) {
        InputStream stream = null;
        try {
            stream = this.getBinaryAndRetry(url);
        } catch (Exception e) {
        }
        return stream;
    }

    public JSONArray pullRequestPhotos(long reqId) throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("req", String.valueOf(reqId)));
            String url = this.buildWebMethodUrl("files/list/", params);
            String response = "";
            try {
                response = this.getAndRetry(url);
                // getAndRetry can still return "{}" after its retry; here that is read as no
                // attachments and becomes an empty array.
                if (response.equals("{}"))
                    response = "[]";
                return new JSONArray(response);
            } catch (WebServiceException e) {
                throw new ApiException("Failed to pull requests attachments.\nURL = " + url, e);
            } catch (JSONException e) {
                throw new ApiException("Failed to pull requests attachments.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }
    }

    /**
     * Reads the same endpoint with the same parameter as pullAppSettings; only the error message
     * differs.
     */
    public JSONObject pullUiButtons(long customerId) throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("customer", String.valueOf(customerId)));
            String url = this.buildWebMethodUrl("client/settings/get/", params);
            String response = "";
            try {
                response = this.getAndRetry(url);
                // An empty JSON array reply is mapped to an empty object, so a customer with no
                // settings yields {} rather than a JSONException.
                if (response.equals("[]"))
                    response = "{}";
                return new JSONObject(response);
            } catch (WebServiceException e) {
                throw new ApiException("Failed to pull ui buttons.\nURL = " + url, e);
            } catch (JSONException e) {
                throw new ApiException("Failed to pull ui buttons.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }
    }

    /**
     * Identical request to pullUiButtons, with its own error text; "[]" is likewise turned into an
     * empty object.
     */
    public JSONObject pullAppSettings(long customerId) throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("customer", String.valueOf(customerId)));
            String url = this.buildWebMethodUrl("client/settings/get/", params);
            String response = "";
            try {
                response = this.getAndRetry(url);
                if (response.equals("[]"))
                    response = "{}";
                return new JSONObject(response);
            } catch (WebServiceException e) {
                throw new ApiException("Failed to pull app settings.\nURL = " + url, e);
            } catch (JSONException e) {
                throw new ApiException("Failed to pull app settings.\nRESPONSE = " + response + "\nURL = " + url);
            }
        }
    }

    public int pullMaxFileSize() throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            // The setting name is sent as a query parameter, and the reply is expected to be the
            // bare number.
            params.add(new BasicNameValuePair("setting", "MaxFileSize"));
            String url = this.buildWebMethodUrl("server/info/", params);
            try {
                String response = this.getAndRetry(url);
                // An empty reply maps to -1. Any other non-numeric reply, such as "{}", fails
                // with an ApiException.
                if (response.equals(""))
                    response = "-1";
                return Integer.parseInt(response);
            } catch (WebServiceException | NumberFormatException e) {
                throw new ApiException("Failed to pull max file size.\nURL = " + url, e);
            }
        }
    }

    /**
     * Same flow as pullMaxFileSize with the MaxRequestLen setting: "" maps to -1, and any
     * non-numeric reply raises ApiException.
     */
    public int pullMaxRequestSize() throws ApiException {
        synchronized (this.requestOperationsLock) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("setting", "MaxRequestLen"));
            String url = this.buildWebMethodUrl("server/info/", params);
            try {
                String response = this.getAndRetry(url);
                if (response.equals(""))
                    response = "-1";
                return Integer.parseInt(response);
            } catch (WebServiceException | NumberFormatException e) {
                throw new ApiException("Failed to pull max file size.\nURL = " + url, e);
            }
        }
    }

    /**
     * Runs outside both locks. Each array element needs id, parent, name and haschildren, or the
     * whole call fails, and the types keep the order of the reply. An empty array gives an empty
     * list, while a "{}" reply left after the retry cannot parse as an array and raises
     * ApiException.
     */
    public ArrayList<RequestType> listRequestTypes(long customerId) throws ApiException {
        ArrayList<RequestType> result = new ArrayList<RequestType>();
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("cust", String.valueOf(customerId)));
        String url = this.buildWebMethodUrl("types/list/", params);
        String response = "";
        try {
            response = this.getAndRetry(url);
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                RequestType type = new RequestType();
                type.id = json.getInt("id");
                type.parentId = json.getInt("parent");
                type.name = json.getString("name");
                type.hasChild = json.getBoolean("haschildren");
                result.add(type);
            }
            return result;
        } catch (WebServiceException e) {
            throw new ApiException("Failed to list request types.\nURL = " + url, e);
        } catch (JSONException e) {
            throw new ApiException("Failed to list request types.\nRESPONSE = " + response + "\nURL = " + url);
        }
    }
}
