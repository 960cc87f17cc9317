/*
 * Shows the student's financial data from a JSONObject: bank name, account number, subaccounts and
 * four balance figures. onResume asks the backend for fresh data only when nothing is loaded,
 * auto-update is on, the network rules allow it and cache mode is off. It then reads the stored
 * copy through Globals.getPayments() and draws it with refreshUI. paymentsCallback takes the
 * matching reply, decodes HTML entities, stores the "dane_finansowe" object through Preferences,
 * rereads it and redraws. The JSON is kept across recreation as a string in the instance state,
 * and a long press on the account number offers to copy it.
 */
package pl.meldabex.wu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.model.AccountN;
import pl.meldabex.wu.singletons.ClientSpecificConstants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class PaymentActivity extends BaseActivity {

//    payment text fields
    private TextView mTextViewBankName;
    private TextView mTextViewAccountNumber;
    private TextView mTextViewBalance;
    private TextView mTextViewTotalBalance;
    private TextView mTextViewTotalBalancePlusInterest;
    private TextView mTextViewUnsettledPayments;
    private LinearLayout overallBalanceLayout;
    private LinearLayout overallBalanceWithIntLayout;


    /**
     * Hidden in onCreate and made visible only once refreshUI finds a "numer_subkonta" entry.
     */
    Button subAccountButton;
    /**
     * Built by refreshUI from the subaccount lines and handed to SubAccountList as the
     * "ACCOUNTS_LIST" extra.
     */
    private ArrayList<AccountN> mAccountList;

    /**
     * Id returned by invokerRequest; the callback ignores replies carrying any other id, and the
     * starting value 0 matches no request sent from here.
     */
    private int mPaymentRequestId = 0;
    /**
     * Null means nothing is loaded. onRestoreInstanceState runs before onResume, so a restored
     * value makes onResume skip the network request.
     */
    private JSONObject mPayments = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);

        // Set the header title
        ViewGroup headerView = (ViewGroup) findViewById(R.id.header);
        TextView textViewHeaderTittle = (TextView) headerView.findViewById(R.id.pageTitle);
        textViewHeaderTittle.setText(getString(R.string.PYMENT_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bind views with text fields
        mTextViewBankName = (TextView)findViewById(R.id.textViewBankName);
        mTextViewAccountNumber = (TextView)findViewById(R.id.textViewAccountNumber);
        mTextViewBalance = (TextView)findViewById(R.id.textViewBalance);
        mTextViewTotalBalance = (TextView)findViewById(R.id.textViewTotalBalance);
        mTextViewTotalBalancePlusInterest = (TextView)findViewById(R.id.textViewTotalBalancePlusInterest);
        mTextViewUnsettledPayments = (TextView)findViewById(R.id.textViewUnsettledPayments);
        overallBalanceLayout = (LinearLayout) findViewById(R.id.OverallBalanceLayout);
        overallBalanceWithIntLayout = (LinearLayout) findViewById(R.id.OverallBalanceWithIntLayout);

        // Hides both overall balance rows; the account balance and unsettled payments stay
        // visible.
        if(ClientSpecificConstants.hideBalance){
            overallBalanceLayout.setVisibility(View.GONE);
            overallBalanceWithIntLayout.setVisibility(View.GONE);
        }

        // Make the account number long clickable and option to copy
        mTextViewAccountNumber.setLongClickable(true);
        mTextViewAccountNumber.setOnLongClickListener(new View.OnLongClickListener(){

            public boolean onLongClick(View v) {
                ShowCopyAlert(v);
                // Returning false leaves the long click unconsumed, so other long-click handling
                // still runs after the copy dialog is shown.
                return false;
            }});

        subAccountButton = (Button)findViewById(R.id.subButtonPayments);
        subAccountButton.setVisibility(View.GONE);
        subAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // Start Subaccount activity
                Intent intent = new Intent(PaymentActivity.this, SubAccountList.class);
                // The button stays hidden until mAccountList is set, so this extra carries the
                // parsed list.
                intent.putExtra("ACCOUNTS_LIST", mAccountList);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/pip.ttf");
        subAccountButton.setTypeface(font);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    @Override
    public void onResume() {
        super.onResume();

        // Load JSON object from memory
        if (mPayments == null && Preferences.isAutoupdateOn()) {
            // Check internet and WiFi access
            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
                if (!Preferences.isCacheMode()) {
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
                }
            }
            else if (!Utils.isOnline(this)) {
                if (!Preferences.isCacheMode()) {
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                }
            }

            // Connect to server to get payment details
            else if(!Preferences.isCacheMode()) {
                try {
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("get_dane_finansowe", true);
                    // The reply arrives later in paymentsCallback; the id is kept so that callback
                    // can recognise it.
                    mPaymentRequestId = Globals.getBackend().invokerRequest(requestObj, paymentsCallback);

                    // Set indicator
                    mActivityIndicator.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Always overwrites the field, so a value restored from the bundle is replaced by whatever
        // Globals.getPayments() returns, null included.
        mPayments = Globals.getPayments();

        // If no data then show info
        if(mPayments == null && !Preferences.isAutoupdateOn()) {
            Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
        }
        if (mPayments != null)
            refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // When mPayments is null, toString throws and the empty catch simply leaves the key
            // out of the bundle.
            outState.putString("PAYMENTS", mPayments.toString());
        } catch(Exception e) {}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives null and leaves mPayments unchanged.
        String JSONPayments = savedInstanceState.getString("PAYMENTS");
        if (JSONPayments != null) {
            try {
                mPayments = new JSONObject(JSONPayments);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

//	Show payment details in the UI
    private void refreshUI() {
        if (mPayments != null) {
            try {
                // Every field is guarded by isNull, so a missing key or a JSON null keeps the
                // view's current text.
                if(!mPayments.isNull("nazwa_banku"))
                    mTextViewBankName.setText(mPayments.getString("nazwa_banku"));
                if(!mPayments.isNull("numer_subkonta")){
                    ArrayList<AccountN> myAccList = new ArrayList<AccountN>();
                    String subAccs = mPayments.getString("numer_subkonta");

                    // Each line of the value is one subaccount in the form "number, name"; for
                    // example "123, Rent\n456, Fees" becomes two entries, the first with number
                    // "123" and name "Rent".
                    String[] individualSubAccs =  subAccs.split(System.getProperty("line.separator"));

                    for (int i=0;i<individualSubAccs.length;i++){
                        String[] lineElements = individualSubAccs[i].split(", ");
                        AccountN singleAcc = new AccountN();
                        // A line that does not split into exactly two parts still adds an entry,
                        // with its fields left at the AccountN defaults.
                        if(lineElements.length==2){
                            singleAcc.AccountName = lineElements[1];
                            singleAcc.AccountNumber = lineElements[0];
                        }
                        myAccList.add(singleAcc);
                    }
                    mAccountList = myAccList;

                    subAccountButton.setVisibility(View.VISIBLE);
                }
                if(!mPayments.isNull("numer_konta"))
                    mTextViewAccountNumber.setText(mPayments.getString("numer_konta"));
                if(!mPayments.isNull("saldo")) {
                    // Strips newline characters, such as those the callback made from "<br>", so
                    // the amount shows on one line.
                    mTextViewBalance.setText(mPayments.getString("saldo").replaceAll("\\n", ""));
                    // Any minus sign in the text colours it red, for example "-120,50" turns red
                    // and "120,50" stays normal.
                    if (mPayments.getString("saldo").contains("-"))
                        mTextViewBalance.setTextColor(getResources().getColor(R.color.red_text));
                    else
                        mTextViewBalance.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
                }
                if(!mPayments.isNull("saldo_calkowite")){
                    // Same newline stripping and minus sign colouring as the account balance.
                    mTextViewTotalBalance.setText(mPayments.getString("saldo_calkowite").replaceAll("\\n", ""));
                    if (mPayments.getString("saldo_calkowite").contains("-"))
                        mTextViewTotalBalance.setTextColor(getResources().getColor(R.color.red_text));
                    else
                        mTextViewTotalBalance.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
                }
                if(!mPayments.isNull("saldo_calkowite_z_odsetkami")){
                    mTextViewTotalBalancePlusInterest.setText(mPayments.getString("saldo_calkowite_z_odsetkami").replaceAll("\\n", ""));
                    if (mPayments.getString("saldo_calkowite_z_odsetkami").contains("-"))
                        mTextViewTotalBalancePlusInterest.setTextColor(getResources().getColor(R.color.red_text));
                    else
                        mTextViewTotalBalancePlusInterest.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
                }
                if(!mPayments.isNull("wplaty_nierozliczone")){
                    mTextViewUnsettledPayments.setText(mPayments.getString("wplaty_nierozliczone").replaceAll("\\n", ""));
                    if (mPayments.getString("wplaty_nierozliczone").contains("-"))
                        mTextViewUnsettledPayments.setTextColor(getResources().getColor(R.color.red_text));
                    else
                        mTextViewUnsettledPayments.setTextColor(getResources().getColor(R.color.normal_text_on_background_color));
                }
            } catch (JSONException e) {
                // A JSONException stops the remaining fields, so the views after the failing key
                // keep their old text.
                e.printStackTrace();
            }
        } else {
            // If no data then show info
            if(!Preferences.isAutoupdateOn())
                Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
        }
    }

	/* Callback */

//	Assign data to the JSON object
private Backend.Callback paymentsCallback = new Backend.Callback() {

    // Runs for backend replies; the id check keeps replies to other requests from changing this
    // screen.
    public void run(int requerstId, JSONObject data) {
        // Assign data to mPayments attribute
        if (mPaymentRequestId == requerstId) {
            mActivityIndicator.setVisibility(View.GONE);

            try {
                // Check if server not responding.
                if (!data.isNull("Status") && data.getString("Status").equals("httperror")) {
                    Utils.report(PaymentActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                }

                // Parse data
                // A quote entity is escaped first, so it decodes to an escaped double quote that
                // keeps the JSON valid.
                String dataStr = Html.fromHtml(data.toString().replace("<br>", "\\n").replaceAll("&(quot|#34);", "\\\\&$1;")).toString();
                // Only the "dane_finansowe" sub-object is stored, under the same key, and is read
                // back through Globals on the next line.
                Preferences.setJSONDatabaseKey("dane_finansowe", new JSONObject(dataStr).getJSONObject("dane_finansowe"));
                mPayments = Globals.getPayments();
            } catch (JSONException e1) {
                // After a failure the previous mPayments is still drawn by the refresh that
                // follows.
                e1.printStackTrace();
            }

            // Update UI
            refreshUI();
        }

    }
};

//	Copy and paste account number to a clipboard
public void ShowCopyAlert(View v){
    // v is the account number view itself, and findViewById on a view also matches the view's own
    // id, so this finds the same TextView.
    TextView numberText = (TextView) v.findViewById(R.id.textViewAccountNumber);
    String accN = numberText != null ? (String) numberText.getText() : "";

    // Empty text opens no dialog.
    if(accN.length()==0)
        return;

    final String accNumber = accN;

    new AlertDialog.Builder(this)
            .setMessage(R.string.ACCOUNT_COPY)
            .setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                public void onClick(DialogInterface dialog, int which)
                {
                    // Devices before Honeycomb use the older text ClipboardManager; later ones put
                    // a plain-text ClipData labelled "Copied Text" on the content
                    // ClipboardManager.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(accNumber);
                    }
                    else{
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text",accNumber);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            })
            .setNegativeButton(R.string.BUTTON_NO, new DialogInterface.OnClickListener() {
                // Choosing No only closes the dialog.
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
}
}
