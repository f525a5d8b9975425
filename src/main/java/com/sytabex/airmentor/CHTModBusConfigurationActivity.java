/*
 * Lets the user edit the proxy settings (IP, port, register and retry timeout) kept in the
 * "CHTProxy" shared preferences, and shows the last error code stored there. onResume refills the
 * fields from those preferences each time the screen returns, using defaults for absent keys. The
 * Save button's listener validates the fields, writes them back under the same keys, broadcasts a
 * change action and closes the screen.
 */
package com.sytabex.airmentor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytabex.airmentor.ui.AirPlanActivity;

public class CHTModBusConfigurationActivity extends AirPlanActivity {
  private EditText editIP;
  private EditText editPort;
  private EditText editRegister;
  private EditText editRetryTimeout;
  private TextView textLastError;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_modbus_configuration);

    editIP = (EditText)findViewById(R.id.editProxyIP);
    editPort = (EditText)findViewById(R.id.editProxyPort);
    editRegister = (EditText)findViewById(R.id.editRegister);
    editRetryTimeout = (EditText)findViewById(R.id.editRetryTimeout);
    textLastError = (TextView)findViewById(R.id.textLastError);

    Button buttonSave = (Button) findViewById(R.id.buttonCommit);
    buttonSave.setOnClickListener(saveAndConnect);

    // The logo is looked up and shown only when the HomeActivity flag is on. The null check
    // tolerates layouts without that view.
    if (HomeActivity.ENABLE_CHT_PROXY) {
      View cht_logo = findViewById(R.id.cht_logo);
      if (cht_logo!=null) {
        cht_logo.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reading in onResume rather than onCreate means stored values are reloaded every time the
    // screen comes back. MODE_MULTI_PROCESS matches the mode used when saving.
    SharedPreferences preferenceCHTProxy = this.getSharedPreferences("CHTProxy", Activity.MODE_MULTI_PROCESS);
    editIP.setText(preferenceCHTProxy.getString("proxyIP","modbus-proxy.example"));
    editPort.setText(String.valueOf(preferenceCHTProxy.getInt("proxyPort", 10502)));
    editRegister.setText(preferenceCHTProxy.getString("register", "YOUR_REGISTER_ID"));
    editRetryTimeout.setText(String.valueOf(preferenceCHTProxy.getLong("retryTimeout", 30000)));

    // Zero means no error and leaves the label empty. Codes 1 to 3 each get their own server
    // message, and any other code gets the unknown-error text. Example: code 3 shows its message
    // followed by " (3)".
    long errorCode = preferenceCHTProxy.getLong("lastErrorCode", 0x00);
    String textError = "";
    if (errorCode==0) {
      textError = "";
    } else {
      if (errorCode==0x01) {
        textError = "Server Error: 無資料通訊，Time Out.";
      } else if (errorCode==0x02) {
        textError = "Server Error: 使用相同的Connection ID連入.";
      } else if (errorCode==0x03) {
        textError = "Server Error: Connection ID不在白名單內.";
      } else {
        textError = "Server Error: Unknown Error.";
      }

      textError = String.format("%s (%d)", textError, errorCode);

    }

    textLastError.setText(textError);
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  /**
   * Fields are checked in the order IP, port, retry time, register. The first empty or unparsable one gets
   * focus and nothing is saved. Only when all pass are the settings stored, the change broadcast
   * and the screen closed.
   */
  private View.OnClickListener saveAndConnect = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String proxyIP = editIP.getText().toString();
      String proxyPort = editPort.getText().toString();
      // The 0 never reaches the editor, because an unparsable port returns before saving.
      Integer proxyPortNumber = 0;
      String register = editRegister.getText().toString();

      if(proxyIP != null && proxyIP.length()!=0) {
        if(proxyPort != null && proxyPort.length()!=0) {
          try {
            // Integer.valueOf throws on text such as "abc" or on a number beyond int range. The
            // catch then focuses the port field and aborts.
            proxyPortNumber = Integer.valueOf(proxyPort);
          } catch (Exception e) {
            editPort.requestFocus(); return;
          }
          long retryTimeout;
          try {
            // An empty retry field also fails to parse and returns here. So the retry time is
            // required even though it has no explicit emptiness check.
            retryTimeout = Long.valueOf(editRetryTimeout.getText().toString());
          } catch (Exception e) {
            editRetryTimeout.requestFocus(); return;
          }

          if(register != null && register.length() != 0) {
            // save the proxy settings
            SharedPreferences preferenceCHTProxy = getSharedPreferences("CHTProxy", Activity.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferenceCHTProxy.edit();
            editor.putString("proxyIP", proxyIP);
            editor.putInt("proxyPort", proxyPortNumber);
            editor.putString("register", register);
            editor.putLong("retryTimeout", retryTimeout);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the click handler does not block.
            editor.apply();
            // notify that the proxy settings changed
            Intent intent = new Intent();
            // Any receiver that reacts to proxy changes must register this exact action string.
            intent.setAction("com.sytabex.planair.cht.proxy.change");
            sendBroadcast(intent);
            // The screen finishes only on success; on any failure the form stays open with the
            // failing field focused.
            CHTModBusConfigurationActivity.this.finish();
          } else {
            editRegister.requestFocus();
          }
        } else {
          editPort.requestFocus();
        }
      } else {
        editIP.requestFocus();
      }
    }
  };
}
