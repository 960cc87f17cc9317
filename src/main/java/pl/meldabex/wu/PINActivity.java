/*
 * Asks for a PIN and finishes with RESULT_OK only when the entry equals the "PIN" extra from the
 * caller; Cancel finishes without setting a result.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PINActivity extends Activity {

	EditText mPinInput;
	/**
	 * Stays null when the extra is missing, and then no entry can match.
	 */
	String mPIN = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	
		setContentView(R.layout.pin);
		
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				String tmpPin = mPinInput.getText().toString();
				if (tmpPin.equals(mPIN))
				{
					setResult(RESULT_OK);
					finish();
				} else
				{
					mPinInput.setError(getString(R.string.PIN_ERROR));
				}
			}
		});

		mPinInput = (EditText) findViewById(R.id.pinInput);
		
		// Any exception, such as missing extras, is swallowed and leaves mPIN null.
		try
         { mPIN = getIntent().getExtras().getString("PIN");}
		catch (Exception e) {}
		
	}
	
	 	 
}
