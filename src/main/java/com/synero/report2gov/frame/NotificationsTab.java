/*
 * Shows a settings screen of notification channels (push, email, phone callback, SMS, postal),
 * loads the current choices from the server into check boxes and sends edited choices back when
 * Save is pressed. Phone and SMS boxes carry an Integer tag holding which profile number to use,
 * picked through a context menu when the profile has two numbers. A snapshot of the last loaded or
 * saved state is compared with the live boxes after every change to enable or disable Save.
 * Because loading and reverting check boxes in code fires the same listeners as user taps, a pair
 * of skip flags tells the listeners to treat those checks as restores and not open the menu.
 */
package com.synero.report2gov.frame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.am.api.ApiException;
import com.synero.report2gov.C2DMHelper;
import com.synero.report2gov.R;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.Preferences;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.ApiExceptionUserReporter;

/**
 * Fragment owning the notification settings view; the host can read isDirty and loaded, and call
 * revert, to decide whether to discard edits or refetch.
 */
public class NotificationsTab extends Fragment {

    /**
     * Root inflated in onCreateView; initRefs looks every widget up inside it, so it must be set
     * first.
     */
    private View view;
    /**
     * Set when the next check of the phone or SMS box comes from code, so its listener shows the
     * number instead of opening the number menu.
     */
    private boolean skipFlag = false;
    /**
     * Set when both phone and SMS will be checked by code: the phone listener clears this one and
     * leaves skipFlag set, so the SMS check that follows is also skipped.
     */
    private boolean extraSkipFlag = false;
    /**
     * Result of the last checkDirty call; stays false until a snapshot in original exists.
     */
    private boolean isDirty = false;

    /** Context menu item ids -- Do not change without careful consideration **/
    private static final int ID_ALT_PHONE = 0; //2
    /**
     * The trailing numbers give the PHONEBITS value each menu id is turned into in
     * onContextItemSelected, for example ID_ALT_PHONE 0 becomes PHONEBITS_ALT 2.
     */
    private static final int ID_MAIN_PHONE = 1; //1
    private static final int ID_BOTH = 2; //3

    /** Used to map to preferences and server **/
    /** MUST EQUAL BIT MASKS **/
    private static final int PHONEBITS_ALT = 2;
    /**
     * BOTH is MAIN OR ALT: 1 | 2 = 3.
     */
    private static final int PHONEBITS_MAIN = 1;
    private static final int PHONEBITS_BOTH = 3;

    /**
     * Last bits shown under the phone box, kept on the fragment so a recreated view can restore
     * the tag; -1 means none recorded yet.
     */
    private int phoneBits = -1;
    private int smsBits = -1;

    /**
     * Snapshot of the server state after a load or a successful save; null before the first load,
     * which keeps checkDirty from doing anything.
     */
    private NotifyPrefs original;

    private TextView textPhoneDetails, textSmsDetails;
    private Button buttonSave;
    private CheckBox checkPush, checkEmail, checkPhone, checkSMS, checkPost;
    private LinearLayout indicator;
    private TextView indicator_message;
    private boolean loaded = false;

    /**
     * Tells onContextItemSelected which box the chosen number belongs to; set by the listener that
     * opens the menu and by onCreateContextMenu.
     */
    private boolean fromSMS = false;

    /**
     * Hidden settings area made visible once a load finishes or on revert.
     */
    private View content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // A null container means there is no parent to attach to, so no view is built.
         if(container == null){
             return null;
         }
         view  = inflater.inflate(R.layout.f_settings_notifications, container, false);

        initRefs();

        // State is rebuilt by hand only on a fresh creation; with a saved state nothing below
        // runs.
        if (savedInstanceState == null) {
            if (!loaded) {
                // Arm the skip flags from any earlier snapshot before the fetch, so the
                // programmatic checks in GetPreferencesTask.onSuccess do not open the menu.
                if(original != null){
                    if(original.sms || original.phone){
                        //flag so listener isn't triggered
                        skipFlag = true;
                        if (original.phone && original.sms){
                            extraSkipFlag = true;
                        }
                    }
                }
                // Fetch runs on every creation until a load succeeds and sets loaded.
                new  GetPreferencesTask(getActivity()).execute();
            } else {
                // Already loaded: the server is not asked again, and the remembered bits are put
                // back on the new boxes.
                if(original != null){
                    if(original.sms || original.phone){
                        skipFlag = true;
                        if (original.phone && original.sms){
                            extraSkipFlag = true;
                        }
                    }
                }
                // Negative bits mean nothing was chosen, so the detail line is hidden with its off
                // text.
                if (phoneBits >= 0) {
                    checkPhone.setTag(phoneBits);
                } else {
                    textPhoneDetails.setText("Callback Off");
                    textPhoneDetails.setVisibility(View.GONE);
                }
                if (smsBits >= 0) {
                    checkSMS.setTag(smsBits);
                } else {
                    textSmsDetails.setText("SMS Off");
                    textSmsDetails.setVisibility(View.GONE);
                }
            }
        }
        return view;


    }


    @Override
    public void onResume(){
        super.onResume();

    }



    @Override
    public void onPause(){
        super.onPause();
    }


    /**
     * Used for push, email and postal, which need no number; every toggle only re-runs the dirty
     * check.
     */
    private CompoundButton.OnCheckedChangeListener genericChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setChecked(isChecked);
            checkDirty();
        }
    };

    /**
     * Decides whether a check of the phone box is a user choice needing a number or a restore, and
     * keeps the detail line below the box in step.
     */
    private CompoundButton.OnCheckedChangeListener phoneChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Opens the menu only for a user check when both numbers exist; with one number
            // phoneUseContextMenu already put it on the tag and returns false, so the else branch
            // shows it.
            if(isChecked && (!skipFlag) && phoneUseContextMenu()){
                fromSMS = false;
                getActivity().openContextMenu(buttonView);
                // The box stays unchecked until a number is picked; onContextItemSelected checks
                // it again with skipFlag set, which comes back through this listener's else
                // branch.
                buttonView.setChecked(false);
            } else {
                if (isChecked) {
                    // Set up the line under the CheckBox nicely
                    Object p = checkPhone.getTag();
                    if (p instanceof Integer) {
                        int bits = (Integer)p;
                        handlePhoneBits(bits);
                    } else {
                        // if p is not Integer, means nothing is set
                        textPhoneDetails.setText("Callback Off");
                        textPhoneDetails.setVisibility(View.GONE);
                    }
                    // When both boxes are being restored, only extraSkipFlag is used up here,
                    // leaving skipFlag for the SMS listener; otherwise this check ends the skip.
                    if(!extraSkipFlag){
                        skipFlag = false;
                    } else {
                        extraSkipFlag = false;
                    }
                } else {
                    textPhoneDetails.setText("Callback Off");
                    textPhoneDetails.setVisibility(View.GONE);
                }
            }
            checkDirty();
        }
    };

    /**
     * Same flow as the phone listener for the SMS box, but any non-menu check clears skipFlag at
     * once, as SMS is always the last box checked in a restore.
     */
    private CompoundButton.OnCheckedChangeListener smsChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // fromSMS routes the later menu choice to the SMS box's tag.
            if(isChecked && !skipFlag&&smsUseContextMenu()){
                fromSMS=true;
                getActivity().openContextMenu(buttonView);
                buttonView.setChecked(false);
            } else {
                if (isChecked) {
                    // Set up the line under the checkbox nicely
                    Object p = checkSMS.getTag();
                    if (p instanceof Integer) {
                        int bits = (Integer)p;
                        handleSmsBits(bits);
                    } else {
                        // if p is not Integer, means nothing is set
                        textSmsDetails.setText("SMS Off");
                        textSmsDetails.setVisibility(View.GONE);
                    }

                    // Ends a restore started by the loader, revert or a menu choice.
                    skipFlag=false;
                } else {
                    textSmsDetails.setText("SMS Off");
                    textSmsDetails.setVisibility(View.GONE);
                }
            }
            checkDirty();
        }
    };

    /**
     * Builds the number menu from the session profile; an empty string counts as no number, so
     * only filled numbers and, when both exist, a Both entry are offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A long press opens the menu without the box's listener, so the box is taken from v.
        fromSMS = (v == checkSMS);

        // Numbers come from the session profile, which GetPreferencesTask refreshes from the
        // server on each load.
        UserProfile user = SessionManager.getInstance(getActivity()).getUserProfile();
        String alt = user.getUserAltPhone();
        String phone = user.getUserPhone();
        if(!"".equals(phone)){
            menu.add(Menu.NONE, ID_MAIN_PHONE, Menu.NONE, phone);
        }
        if(!"".equals(alt)){
            menu.add(Menu.NONE, ID_ALT_PHONE, Menu.NONE, alt);
        }
        // With only one number there is no Both entry; with none the menu stays empty apart from
        // its title.
        if(!"".equals(alt)&&!"".equals(phone)){
            menu.add(Menu.NONE, ID_BOTH, Menu.NONE, "Both");
        }

        if("".equals(alt)&&"".equals(phone)){
            Toast.makeText(getActivity(), "Phone number is not filled. Please check your profile first", Toast.LENGTH_LONG).show();
        }
        menu.setHeaderTitle("Choose contact phone");
    }


    /**
     * Turns a menu id into the matching bits on the box named by fromSMS and checks it; for
     * example ID_BOTH 2 on the phone box sets tag 3 and shows Both under it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(!fromSMS){
            switch (item.getItemId()) {
                case (ID_MAIN_PHONE):
                    checkPhone.setTag(PHONEBITS_MAIN);
                    break;
                case (ID_ALT_PHONE):
                    checkPhone.setTag(PHONEBITS_ALT);
                    break;
                case (ID_BOTH):
                    checkPhone.setTag(PHONEBITS_BOTH);
                    break;
            }
            // Set before setChecked so the listener shows the chosen number instead of opening the
            // menu again.
            skipFlag = true;
            checkPhone.setChecked(true);
        } else {
            switch (item.getItemId()) {
                case (ID_MAIN_PHONE):
                    checkSMS.setTag(PHONEBITS_MAIN);
                    break;
                case (ID_ALT_PHONE):
                    checkSMS.setTag(PHONEBITS_ALT);
                    break;
                case (ID_BOTH):
                    checkSMS.setTag(PHONEBITS_BOTH);
                    break;
            }
            skipFlag = true;
            checkSMS.setChecked(true);
        }
        // Returns the base fragment result, so the item counts as handled only as far as the
        // superclass says.
        return super.onContextItemSelected(item);
    }

    /**
     * Looks up all widgets in view and registers both number boxes for the context menu, which
     * also lets a long press open it.
     */
    private void initRefs() {
        textPhoneDetails = (TextView) view.findViewById(R.id.text_phone_details);
        textSmsDetails = (TextView) view.findViewById(R.id.text_sms_details);
        buttonSave = (Button) view.findViewById(R.id.btn_save);
        checkPush = (CheckBox) view.findViewById(R.id.cb_push);
        checkEmail = (CheckBox) view.findViewById(R.id.cb_email);
        checkPhone = (CheckBox) view.findViewById(R.id.cb_phone);
        checkSMS = (CheckBox) view.findViewById(R.id.cb_sms);
        checkPost = (CheckBox) view.findViewById(R.id.cb_post);
        content = view.findViewById(R.id.content);
        // Registration is what lets getActivity().openContextMenu in the listeners show the menu
        // for these boxes.
        registerForContextMenu(checkPhone);
        registerForContextMenu(checkSMS);
        indicator = (LinearLayout) view.findViewById(R.id.indicator);
        indicator_message = (TextView)view.findViewById(R.id.indicator_text);
        bind();
    }

    /**
     * Listeners are attached after lookup and before any programmatic setChecked, so every later
     * check goes through them.
     */
    private void bind() {
        checkPush.setOnCheckedChangeListener(genericChangeListener);
        checkEmail.setOnCheckedChangeListener(genericChangeListener);
        checkPhone.setOnCheckedChangeListener(phoneChangeListener);
        checkSMS.setOnCheckedChangeListener(smsChangeListener);
        checkPost.setOnCheckedChangeListener(genericChangeListener);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

    }

    /**
     * Compares a snapshot of the live boxes with original and enables Save only when they differ;
     * before the first load it leaves both isDirty and Save unchanged.
     */
    private void checkDirty() {
        NotifyPrefs compare = new NotifyPrefs();
        if (original != null) {
            isDirty = !compare.equals(original);
            buttonSave.setEnabled(isDirty);
        }
    }

    /**
     * Lets the host ask whether there are unsaved edits.
     */
    public boolean isDirty(){
        return isDirty;
    }

    /**
     * True after a successful load; a save resets it so the next view creation fetches again.
     */
    public boolean getLoaded(){
        return loaded;
    }

    public void setLoaded(boolean nLoaded) {
        loaded = nLoaded;
    }


    /**
     * Puts the boxes back to original when there are edits, arming the skip flags the same way a
     * load does; with no edits it does nothing.
     */
    public void revert(){
        if(isDirty()){
            content.setVisibility(View.VISIBLE);
            // Skip when at least one number box is restored as checked; extraSkipFlag covers the
            // case of both.
            skipFlag=original.phone || original.sms;
            if (original.phone && original.sms){
                extraSkipFlag = true;
            } else {
                extraSkipFlag = false;
            }
            checkPush.setChecked(original.push);
            checkEmail.setChecked(original.email);
            checkPost.setChecked(original.postal);
            // Tag and detail line are set before each setChecked, because the listener reads the
            // tag when the box turns on.
            checkPhone.setTag(original.phoneBits);
            handlePhoneBits(original.phoneBits);
            checkPhone.setChecked(original.phone);
            checkSMS.setTag(original.smsBits);
            handleSmsBits(original.smsBits);
            checkSMS.setChecked(original.sms);
            checkDirty();
        }
    }



    /**
     * Returns true only when the profile has both numbers, so the user must choose; otherwise it
     * may set the tag itself and returns false.
     */
    private boolean phoneUseContextMenu(){
        UserProfile user = SessionManager.getInstance(getActivity()).getUserProfile();
        String alt = user.getUserAltPhone();
        String phone = user.getUserPhone();
        // With no number at all a hint is shown and the tag is left as it was.
        if("".equals(alt)&&"".equals(phone)){
            Toast.makeText(getActivity(), "Phone number is not filled. Please check your profile first", Toast.LENGTH_LONG).show();
        }else if(!"".equals(alt)&&!"".equals(phone)){
            return true;
        }
        // With a single number that one is put on the tag directly; for example only an alternate
        // number gives tag 2.
        if(!"".equals(alt)){
            checkPhone.setTag(PHONEBITS_ALT);
        }
        if(!"".equals(phone)){
            checkPhone.setTag(PHONEBITS_MAIN);
        }
        return false;
    }

    /**
     * Same decision as phoneUseContextMenu, writing to the SMS box's tag.
     */
    private boolean smsUseContextMenu(){
        UserProfile user = SessionManager.getInstance(getActivity()).getUserProfile();
        String alt = user.getUserAltPhone();
        String phone = user.getUserPhone();
        if("".equals(alt)&&"".equals(phone)){
            Toast.makeText(getActivity(), "Phone number is not filled. Please check your profile first", Toast.LENGTH_LONG).show();
        }else if(!"".equals(alt)&&!"".equals(phone)){
            return true;
        }
        if(!"".equals(alt)){
            checkSMS.setTag(PHONEBITS_ALT);
        }
        if(!"".equals(phone)){
            checkSMS.setTag(PHONEBITS_MAIN);
        }
        return false;
    }


    /**
     * Locks every box and Save while a request runs.
     */
    private void disableAll() {
        buttonSave.setEnabled(false);
        checkPush.setEnabled(false);
        checkEmail.setEnabled(false);
        checkPhone.setEnabled(false);
        checkSMS.setEnabled(false);
        checkPost.setEnabled(false);
    }

    /**
     * Unlocks the boxes after a request; Save is not switched on here but left to checkDirty, so
     * it is enabled only when there are edits.
     */
    private void enableAll() {
        checkPush.setEnabled(true);
        checkEmail.setEnabled(true);
        checkPhone.setEnabled(true);
        checkSMS.setEnabled(true);
        checkPost.setEnabled(true);
        checkDirty();
    }

    /**
     * Stores four channel choices in the default shared preferences and then sends the full set to
     * the server.
     */
    private void onSave() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("pushPref", checkPush.isChecked());
        editor.putBoolean("emailPref", checkEmail.isChecked());
        editor.putBoolean("phonePref", checkPhone.isChecked());
        editor.putBoolean("postalPref", checkPost.isChecked());

        // commit writes synchronously before the upload starts.
        editor.commit();

        new UpdatePreferencesTask(getActivity()).execute();
    }


    /**
     * Shows the number matching the bits under the phone box and remembers the bits for a
     * recreated view; values outside 1 to 3, such as -1, leave the text and its visibility
     * unchanged.
     */
    private void handlePhoneBits(int bits) {
        UserProfile user = SessionManager.getInstance(getActivity()).getUserProfile();
        String alt = user.getUserAltPhone();
        String phone = user.getUserPhone();

        // Bits 1 show the main number, 2 the alternate one and 3 the word Both.
        switch (bits) {
            case PHONEBITS_MAIN:
                textPhoneDetails.setText(phone);
                textPhoneDetails.setVisibility(View.VISIBLE);
                break;
            case PHONEBITS_ALT:
                textPhoneDetails.setText(alt);
                textPhoneDetails.setVisibility(View.VISIBLE);
                break;
            case PHONEBITS_BOTH:
                textPhoneDetails.setText("Both");
                textPhoneDetails.setVisibility(View.VISIBLE);
                break;
        }
        // Stored for any value, so a later onCreateView sees -1 and hides the line.
        phoneBits = bits;
    }


    /**
     * SMS counterpart of handlePhoneBits, writing textSmsDetails and smsBits.
     */
    private void handleSmsBits(int bits) {
        UserProfile user = SessionManager.getInstance(getActivity()).getUserProfile();
        String alt = user.getUserAltPhone();
        String phone = user.getUserPhone();


        switch (bits) {
            case PHONEBITS_MAIN:
                textSmsDetails.setText(phone);
                textSmsDetails.setVisibility(View.VISIBLE);
                break;
            case PHONEBITS_ALT:
                textSmsDetails.setText(alt);
                textSmsDetails.setVisibility(View.VISIBLE);
                break;
            case PHONEBITS_BOTH:
                textSmsDetails.setText("Both");
                textSmsDetails.setVisibility(View.VISIBLE);
                break;
        }
        smsBits = bits;
    }

    /**
     * Uploads the current box states; on success the uploaded state becomes the new baseline.
     */
    private class UpdatePreferencesTask extends ApiTask<Boolean> {

        public UpdatePreferencesTask(Activity context) {
            super(context);
        }

        /**
         * Builds the request from the boxes; bits and the profile numbers are added for phone or
         * SMS only when that box is checked and has an Integer tag.
         */
        @Override
        protected Boolean asyncRunApiRequest() throws ApiException {
            Preferences prefs = new Preferences();
            prefs.push = checkPush.isChecked();
            prefs.email = checkEmail.isChecked();
            prefs.mail = checkPost.isChecked();
            if(checkPhone.isChecked()){
                prefs.phone=true;
                Object phone = checkPhone.getTag();
                if (phone instanceof Integer) {
                    prefs.phonebits = (Integer)phone;
                    UserProfile user = SessionManager.getInstance(this.getContext()).getUserProfile();
                    prefs.acccountAltPhone = user.getUserAltPhone();
                    prefs.acccountPhone = user.getUserPhone();
                }
            }
            // The SMS block writes the same two account numbers as the phone block, so either one
            // alone is enough to send them.
            if(checkSMS.isChecked()){
                prefs.sms=true;
                Object phone = checkSMS.getTag();
                if (phone instanceof Integer) {
                    prefs.smsbits = (Integer)phone;
                    UserProfile user = SessionManager.getInstance(this.getContext()).getUserProfile();
                    prefs.acccountAltPhone = user.getUserAltPhone();
                    prefs.acccountPhone = user.getUserPhone();
                }
            }
            return getApiClient().updatePreferences(prefs);
        }

        /**
         * Shows the saving indicator and locks the screen before the request goes out.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(NotificationsTab.this.getActivity()!=null){
                NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableAll();
						indicator.setVisibility(View.VISIBLE);
						indicator_message.setText("Saving...");
						indicator.requestLayout();
					}
				});
			}
            // Save is turned off directly as well as inside the posted runnable.
            buttonSave.setEnabled(false);
        }

        /**
         * After a save the live boxes become the new snapshot, so the screen is clean.
         */
        @Override
        protected void onSuccess(Boolean result) {
            if(getActivity()!=null){
                NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableAll();
						indicator.setVisibility(View.GONE);
						indicator_message.setText("Loading...");
						indicator.requestLayout();
					}
				});
			}
            // Set again here, as enableAll in the runnable ends in checkDirty.
            buttonSave.setEnabled(false);
            isDirty = false;
            original = new NotifyPrefs();
            // Cleared so that the next onCreateView fetches from the server instead of reusing the
            // remembered bits.
            loaded = false;
        }

        /**
         * On failure the boxes are unlocked and Save is left enabled, so the same edits can be
         * sent again.
         */
        @Override
        protected void onException(ApiException e) {
            if(getActivity()!=null){
                NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableAll();
						indicator.setVisibility(View.GONE);
						indicator_message.setText("Loading...");
						indicator.requestLayout();
					}
				});
			}
			buttonSave.setEnabled(true);
			ApiExceptionUserReporter.report(this.getContext(), e);
		}
	}

	/**
	 * Fetches the saved preferences, copies the account numbers into the session profile and fills
	 * the boxes from the result.
	 */
	private class GetPreferencesTask extends ApiTask<Preferences> {

		public GetPreferencesTask(Activity context) {
			super(context);
		}

		/**
		 * The profile is updated here, before onSuccess, so handlePhoneBits and handleSmsBits show
		 * the numbers the server returned.
		 */
		@Override
		protected Preferences asyncRunApiRequest() throws ApiException {
    		Preferences prefs =  getApiClient().getPreferences();
    		
	        UserProfile user = SessionManager.getInstance(this.getContext()).getUserProfile();
	        user.setUserPhone(prefs.acccountPhone);
	        user.setUserAltPhone(prefs.acccountAltPhone);
	        
	        
    		return prefs;
		}


		
		/**
		 * Locks the screen behind the loading indicator, then enables push only when the device is
		 * registered for push messages.
		 */
		@Override
		protected void onPreExecute() {
			if(NotificationsTab.this.getActivity()!=null){
				NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disableAll();
						indicator.setVisibility(View.VISIBLE);
						indicator_message.setText("Loading...");
						indicator.requestLayout();
					}
				});
			}
			super.onPreExecute();
			
			checkPush.setEnabled(C2DMHelper.isRegistered(this.getContext()));
		}



		/**
		 * Fills every box from the server result, arms the skip flags for the phone and SMS
		 * checks, and records the result as the clean snapshot.
		 */
		@Override
		protected void onSuccess(Preferences result) {
			if(getActivity()!=null){
				NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enableAll();
						indicator.setVisibility(View.GONE);
						indicator_message.setText("Loading...");
						indicator.requestLayout();
					}
				});
			}
			content.setVisibility(View.VISIBLE);
			// Same flag setup as revert: one flag for one checked number box, both flags for two.
			if(result.sms || result.phone){
				skipFlag = true;
                if (result.phone && result.sms){
                    extraSkipFlag = true;
                }
			}
            
            checkPush.setChecked(result.push);
            checkEmail.setChecked(result.email);
            checkPost.setChecked(result.mail);
            // Tags go on before setChecked so the listeners find the bits when the boxes turn on.
            checkPhone.setTag(result.phonebits);
            handlePhoneBits(result.phonebits);
            checkPhone.setChecked(result.phone);
            checkSMS.setTag(result.smsbits);
            handleSmsBits(result.smsbits);
            checkSMS.setChecked(result.sms);

            
            // Push chosen on the server but not registered on this device, so registration is
            // started.
            if (result.push && !C2DMHelper.isRegistered(this.getContext())) {
            	C2DMHelper.init(this.getContext());
            }

            // Built from the result rather than the boxes, so any difference left by the listeners
            // shows as dirty in checkDirty.
            original = new NotifyPrefs(
                    result.push,
                    result.email,
                    result.phone,
                    result.sms,
                    result.mail,
                    result.phonebits,
                    result.smsbits);
            checkDirty();
            // Marks the data as loaded so a recreated view restores from phoneBits and smsBits
            // instead of fetching.
            loaded = true;
		}

        /**
         * On a failed load the boxes are unlocked but original stays as it was, so with no earlier
         * snapshot Save stays unchanged by checkDirty.
         */
        @Override
        protected void onException(ApiException e) {
			if(getActivity()!=null){
				NotificationsTab.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enableAll();
						indicator.setVisibility(View.GONE);
						indicator_message.setText("Loading...");
						indicator.requestLayout();
					}
				});
			}
            ApiExceptionUserReporter.report(this.getContext(), e);
        }

    }


    /**
     * Value snapshot of the five channel flags and the two number bit sets, used only to tell
     * whether the screen differs from the last server state.
     */
    private class NotifyPrefs {
        public boolean push;
        public boolean email;
        public boolean phone;
        public boolean sms;
        public boolean postal;
        public int phoneBits;
        public int smsBits;

        /**
         * Reads the live boxes; a box whose tag is not an Integer gives -1 for phone and 0, the
         * int default, for SMS.
         */
        public NotifyPrefs() {
            this.push = checkPush.isChecked();
            this.email = checkEmail.isChecked();
            this.phone = checkPhone.isChecked();
            this.sms = checkSMS.isChecked();
            this.postal = checkPost.isChecked();
            this.phoneBits = -1;
            Object p = checkPhone.getTag();
            if (p instanceof  Integer) {
                this.phoneBits = (Integer)p;
            }
            Object s = checkSMS.getTag();
            if (s instanceof Integer) {
                this.smsBits = (Integer)s;
            }
        }


        /**
         * Builds a snapshot from values returned by the server.
         */
        public NotifyPrefs(boolean push, boolean email, boolean phone, boolean sms, boolean postal, int phoneBits, int smsBits) {
            this.push = push;
            this.email = email;
            this.phone = phone;
            this.sms = sms;
            this.postal = postal;
            this.phoneBits = phoneBits;
            this.smsBits = smsBits;
        }


        /**
         * Bits count only for a checked channel: two snapshots with SMS unchecked are equal even
         * if their smsBits differ, for example 1 and 2, while a checked SMS needs the same bits
         * too.
         */
        public boolean equals(NotifyPrefs compare) {
            return this.push == compare.push &&
                    this.email == compare.email &&
                    this.postal == compare.postal &&
                    ((this.sms == compare.sms && this.smsBits == compare.smsBits) || !(this.sms) && !(compare.sms)) &&
                    ((this.phone == compare.phone && this.phoneBits == compare.phoneBits) || !(this.phone) && !(compare.phone));
        }
    }


}
