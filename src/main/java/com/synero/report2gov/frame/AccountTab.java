/*
 * Shows the user's account details as an editable form and saves changes to the server.
 * onCreateView finds the fields, attaches one shared TextWatcher and the save button, then starts
 * GetAccountTask. That task fills the fields and takes a UserAccount snapshot into original. Every
 * text change calls checkDirty, which compares a new snapshot with original and enables Save only
 * when they differ. Save runs UpdateTask, which sends all field values and takes a new snapshot;
 * both tasks disable the form and show the indicator while they run.
 */
package com.synero.report2gov.frame;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.am.api.ApiException;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.api.ApiTask;
import com.synero.report2gov.api.contracts.Account;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.ApiExceptionUserReporter;

public class AccountTab extends Fragment{


    private Button buttonSave;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editEmail;
    private EditText editPhone;
    private EditText editAltPhone;
    private EditText editPassword;
    private EditText editAddr1;
    private EditText editAddr2;
    private EditText editCity;
    private EditText editState;
    private EditText editZip;
    private View content;
    private TextView indicator_message;
    private LinearLayout indicator;
    private View view;
    /**
     * Snapshot of the fields as last loaded or saved. It stays null until the first load succeeds,
     * and while it is null checkDirty does nothing.
     */
    private UserAccount original;
    private TextWatcher textWatcher;

    private boolean isDirty = false;
    /**
     * True after a load succeeds, so a recreated view does not fetch again. A successful save sets
     * it back to false, so the next new view reloads from the server.
     */
    private boolean loaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The local view is what gets returned, and it stays null when there is no container. The
		// inflated layout goes into the field this.view, which initRefs reads.
		View view = null;
        if(container!=null)
        {
            this.view = inflater.inflate(R.layout.f_settings_account, container, false);

            initRefs();
            // A restored instance, or one that has already loaded, skips the fetch.
            if (savedInstanceState == null && !loaded) {
                new GetAccountTask(getActivity()).execute();
            }
            // The action is tracked every time a view is created, whether or not a fetch starts.
            Report2GoApp.trackAction("user_account", "Account Details Loaded", "Account Details Loaded");
            view = this.view;
        }
		return view;
	}

	private void initRefs() {
        // The watcher is built before bind, which attaches this single instance to every field.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkDirty();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        buttonSave = (Button)view.findViewById(R.id.btn_save);
        editFirstName = (EditText)view.findViewById(R.id.firstnameeditText);
        editLastName = (EditText)view.findViewById(R.id.lastnameeditText);
        editPhone = (EditText)view.findViewById(R.id.homephoneeditText);
        editAltPhone = (EditText)view.findViewById(R.id.cellphoneeditText);
        editEmail = (EditText)view.findViewById(R.id.emaileditText);
        editPassword= (EditText)view.findViewById(R.id.passwordeditText);
        editAddr1 = (EditText)view.findViewById(R.id.addressoneeditText);
        editAddr2 = (EditText)view.findViewById(R.id.addresstwoeditText);
        editCity = (EditText)view.findViewById(R.id.cityeditTextView);
        editState = (EditText)view.findViewById(R.id.stateeditText);
        editZip = (EditText)view.findViewById(R.id.zipcodeeditText);
        this.content = view.findViewById(R.id.content);
        indicator = (LinearLayout)view.findViewById(R.id.indicator);
        indicator_message = (TextView)view.findViewById(R.id.indicator_text);

        // bind has to run after all the lookups above, because it uses the button and every
        // EditText.
        bind();
	}



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void checkDirty(){
        // Example: during the first load, each setText fires the watcher, but original is still
        // null, so Save is not touched. current.equals(original) resolves to UserAccount's own
        // field-by-field overload.
        UserAccount current = new UserAccount();
        if(original != null){
            isDirty = !current.equals(original);
            buttonSave.setEnabled(isDirty);
        }
    }


    public boolean isDirty(){
        return  isDirty;
    }
    
    public boolean getLoaded(){
    	return loaded;
    }
    
    /**
     * Setting this to false makes the next new view, created without saved state, fetch the
     * account again.
     */
    public void setLoaded(boolean nLoaded){
    	loaded = nLoaded;
    }

    public void disableAll(){
        // Save is turned off with the fields, and enableAll does not turn it back on directly.
        buttonSave.setEnabled(false);
        editFirstName.setEnabled(false);
        editLastName.setEnabled(false);
        editPhone.setEnabled(false);
        editAltPhone.setEnabled(false);
        editEmail.setEnabled(false);
        editPassword.setEnabled(false);
        editAddr1.setEnabled(false);
        editAddr2.setEnabled(false);
        editCity.setEnabled(false);
        editState.setEnabled(false);
        editZip.setEnabled(false);
    }

    public void enableAll(){
        editFirstName.setEnabled(true);
        editLastName.setEnabled(true);
        editPhone.setEnabled(true);
        editAltPhone.setEnabled(true);
        editEmail.setEnabled(true);
        editPassword.setEnabled(true);
        editAddr1.setEnabled(true);
        editAddr2.setEnabled(true);
        editCity.setEnabled(true);
        editState.setEnabled(true);
        editZip.setEnabled(true);
        // Save comes back only if checkDirty finds the fields differ from original, so after an
        // unchanged load it stays off.
        checkDirty();
    }

    public void revert(){
        // Only a dirty form is reset. The password is cleared rather than restored, and checkDirty
        // then recomputes isDirty and the Save button.
        if(isDirty()){
            editFirstName.setText(original.firstName);
            editLastName.setText(original.lastName);
            editEmail.setText(original.email);
            editPhone.setText(original.phone);
            editAltPhone.setText(original.altPhone);
            editAddr1.setText(original.addr1);
            editAddr2.setText(original.addr2);
            editCity.setText(original.city);
            editState.setText(original.state);
            editZip.setText(original.zip);
            editPassword.setText("");
            content.setVisibility(View.VISIBLE);
            checkDirty();
        }
    }

    public void bind(){
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSave();
            }
        });
        
        editFirstName.addTextChangedListener(textWatcher);
        editLastName.addTextChangedListener(textWatcher);
        editPhone.addTextChangedListener(textWatcher);
        editAltPhone.addTextChangedListener(textWatcher);
        editEmail.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);
        editAddr1.addTextChangedListener(textWatcher);
        editAddr2.addTextChangedListener(textWatcher);
        editCity.addTextChangedListener(textWatcher);
        editState.addTextChangedListener(textWatcher);
        editZip.addTextChangedListener(textWatcher);
    }
    
    public void onSave(){
        new UpdateTask(getActivity()).execute();
    }
    
     /**
      * Fetches the account through the API client and fills the form with it.
      */
     private class GetAccountTask extends ApiTask<Account> {

        public GetAccountTask(Activity context) {
            super(context);
        }

        @Override
        protected Account asyncRunApiRequest() throws ApiException {
            return getApiClient().getAccount();
        }

        @Override
        protected void onPreExecute() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   disableAll();
                   indicator.setVisibility(View.VISIBLE);
                   indicator_message.setText("Loading...");
                   indicator.requestLayout();
                }
            });
            // Until the server copy arrives, the email field shows the login stored in the
            // session.
            UserProfile p = SessionManager.getInstance(getContext()).getUserProfile();
            editEmail.setText(p.getUserLogin());
        }

        @Override
        protected void onSuccess(Account result) {
            // The fragment may have left its activity while the request ran.
            if (getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       enableAll();
                       indicator.setVisibility(View.GONE);
                       // The message is reset to the load text while the indicator is hidden.
                       indicator_message.setText("Loading...");
                       indicator.requestLayout();
                    }
                });
            }

            // The fields are filled before the snapshot is taken, so original holds the values
            // from the server and the password as empty.
            editFirstName.setText(result.firstName);
            editLastName.setText(result.lastName);
            editEmail.setText(result.email);
            editPhone.setText(result.phone);
            editAltPhone.setText(result.altPhone);
            editAddr1.setText(result.addr1);
            editAddr2.setText(result.addr2);
            editCity.setText(result.city);
            editState.setText(result.state);
            editZip.setText(result.zip);
            editPassword.setText("");
            content.setVisibility(View.VISIBLE);
            // The session profile gets the server's phone numbers, so other code reading the
            // profile sees them.
            UserProfile p = SessionManager.getInstance(getContext()).getUserProfile();
            p.setUserPhone(result.phone);
            p.setUserAltPhone(result.altPhone);
            // The snapshot comes after every setText above, so it matches what the form now shows
            // and becomes the baseline for checkDirty.
            original = new UserAccount();
            loaded = true;
        }

        @Override
        protected void onException(ApiException exception) {
           if (getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        enableAll();
                        indicator.setVisibility(View.GONE);
                        indicator_message.setText("Loading...");
                        indicator.requestLayout();
                     }
                 });
           }
            Log.d("DEBUG", exception.getMessage());
            // The error is shown to the user through ApiExceptionUserReporter after the form is
            // re-enabled.
            ApiExceptionUserReporter.report(getContext(), exception);
        }
    }
    
     /**
      * Sends the current form values as one account update.
      */
     private class UpdateTask extends ApiTask<Void> {

        public UpdateTask(Activity context) {
            super(context);
        }

        @Override
        protected Void asyncRunApiRequest() throws ApiException {
            // All eleven fields go into a single updateAccount call. The password is sent as
            // typed, which is empty unless the user entered one.
            String firstName = editFirstName.getText().toString();
            String lastName = editLastName.getText().toString();
            String email = editEmail.getText().toString();
            String phone = editPhone.getText().toString();
            String altPhone = editAltPhone.getText().toString();
            String password = editPassword.getText().toString();
            String addr1 = editAddr1.getText().toString();
            String addr2 = editAddr2.getText().toString();
            String city = editCity.getText().toString();
            String state = editState.getText().toString();
            String zip = editZip.getText().toString();

            getApiClient().updateAccount(firstName, lastName, email, phone, altPhone, password, addr1,addr2,city,state,zip);
            return null;
        }

        protected void onPreExecute(){
            super.onPreExecute();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   disableAll();
                   indicator.setVisibility(View.VISIBLE);
                   indicator_message.setText("Saving...");
                   indicator.requestLayout();
                }
            });
            // Save stays off while the request runs, so repeated taps cannot start a second
            // update.
            buttonSave.setEnabled(false);
        }

        @Override
        protected void onSuccess(Void result) {
            if (getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       enableAll();
                       editPassword.setText("");
                       indicator.setVisibility(View.GONE);
                       indicator_message.setText("Loading...");
                       indicator.requestLayout();
                    }
                });
            }


            buttonSave.setEnabled(false);
            // Clearing isDirty and retaking the snapshot below make the values just saved the new
            // baseline, so further edits count as changes from them.
            isDirty = false;
            UserProfile p = SessionManager.getInstance(getContext()).getUserProfile();
            // The session profile takes the phone numbers that were just saved from the form.
            p.setUserPhone(editPhone.getText().toString());
            p.setUserAltPhone(editAltPhone.getText().toString());
            original = new UserAccount();
            // Setting loaded back to false makes the next fresh view fetch the stored account
            // rather than rely on these fields.
            loaded = false;

        }

        @Override
        protected void onException(ApiException exception) {
           if (getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        enableAll();
                        indicator.setVisibility(View.GONE);
                        indicator_message.setText("Loading...");
                        indicator.requestLayout();
                     }
                 });
           }
            Log.d("DEBUG", exception.getMessage());
            ApiExceptionUserReporter.report(getContext(), exception);
        }
    }


    // Snapshot of the form fields, used to detect unsaved changes
    private class UserAccount{
        public String firstName;
        public String lastName;
        public String email;
        public String phone;
        public String altPhone;
        public String password;
        public String addr1;
        public String addr2;
        public String city;
        public String state;
        public String zip;
        /**
         * The constructor reads every EditText at the moment it runs, so each instance is a
         * snapshot of the form at that point. The password is included, so typing one marks the
         * form dirty.
         */
        public UserAccount(){
             this.firstName = editFirstName.getText().toString();
             this.lastName = editLastName.getText().toString();
             this.email = editEmail.getText().toString();
             this.phone = editPhone.getText().toString();
             this.altPhone = editAltPhone.getText().toString();
             this.password = editPassword.getText().toString();
             this.addr1 = editAddr1.getText().toString();
             this.addr2 = editAddr2.getText().toString();
             this.city = editCity.getText().toString();
             this.state = editState.getText().toString();
             this.zip = editZip.getText().toString();
        }
        /**
         * This overloads rather than overrides Object.equals, so it is chosen only where the
         * argument's static type is UserAccount, as in checkDirty. All eleven strings must match
         * exactly.
         */
        public boolean equals(UserAccount compare){
            return (this.firstName.equals(compare.firstName) && this.lastName.equals(compare.lastName) && this.email.equals(compare.email)
                    &&  this.phone.equals(compare.phone) && this.altPhone.equals(compare.altPhone) && this.password.equals(compare.password) && this.addr1.equals(compare.addr1)
                    && this.addr2.equals(compare.addr2) &&  this.city.equals(compare.city) && this.state.equals(compare.state) && this.zip.equals(compare.zip));
        }
    }

}
