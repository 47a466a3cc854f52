package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.UserLoginUtils;

/**
 * Shows the agreement page (UserLoginUtils.getPrivacyPolicyUrl); the agree button closes it.
 */
public class ValreLiaAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout.activity_agreement);
		setTitle(Res.string.agreement_title);
		WebView webView = (WebView) findViewById(Res.id.agreement_webview);
		// Links of the page open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(UserLoginUtils.getPrivacyPolicyUrl(this));
		findViewById(Res.id.agreement_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAgree();
			}
		});
	}

	protected void onAgree() {
		finish();
	}

}
