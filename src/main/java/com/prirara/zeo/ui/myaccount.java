package com.prirara.zeo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.utils.ZeoAppContext;

/**
 * The drawer's account screen: the stored user and display names, and the balance the dialer
 * shows.
 */
public class myaccount extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        SharedPreferences prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.userNameTxt)).setText(prefs.getString("PREF_USER_NAME", ""));
        ((TextView) findViewById(R.id.dispNameTxt)).setText(prefs.getString(ZeoAppContext.PREF_DISP_NAME, ""));
        // The balance is kept only in the dialer's label. Without a dialer the field stays empty
        // and shows its hint.
        if (MainActivity.mainActivity != null) {
            TextView balanceTxt = MainActivity.mainActivity.findViewById(R.id.balanceTxt);
            if (balanceTxt != null) {
                ((TextView) findViewById(R.id.accountBalanceTxt)).setText(balanceTxt.getText());
            }
        }
    }
}
