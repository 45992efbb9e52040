package com.obvovan.mfc.brimgvwr;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;

/**
 * About screen showing the app name with its version, and a support link whose language parameter
 * follows the device locale, English for a language that is not listed.
 */
public class AboutActivity extends MaskedActivity implements View.OnClickListener
{
	/**
	 * Holds the language code last read by setLangSetting and stays null until onCreate runs.
	 */
	String mLangString = null;
	String mfinalURL = String.format(mSZ_URL_STRING, mSLANG_EN);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Must run before the link can be clicked. If the locale language matches none of the
		// listed codes, mfinalURL keeps the English link.
		setLangSetting();
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		// Stays empty if the package lookup fails, so the label then shows the app name and a
		// trailing space with no version.
		String versionName = "";
		try {
			// Looks up this app's own package, the same name held in BrEnvironment.mPackageName.
			pi = pm.getPackageInfo("com.obvovan.mfc.brimgvwr", 0);
			versionName = pi.versionName;
		} catch (NameNotFoundException e1) {
			// 抛入异常时的返回名称
		}
		TextView tv = (TextView) findViewById(R.id.about_text_view);
		tv.setText(getString(R.string.about_application_name) + " " + versionName + "\n" + getString(R.string.about_copy_right));
		TextView tv2 = (TextView) findViewById(R.id.about_url_view);
		tv2.setOnClickListener(this);
		Button button = (Button)findViewById(R.id.about_ok_button);
		button.setOnClickListener(this);
	}

	public void setLangSetting() {
		// The matchers compare exact, case-sensitive strings against lowercase codes. For a zh_TW
		// locale this yields "zh" and the country is checked separately in setZh.
		mLangString = getResources().getConfiguration().locale.getLanguage();
		setEnFrDeItJaKo(mLangString);
		setEsDaFiNbNlPtSv(mLangString);
		setZh(mLangString);
	}

	void setEnFrDeItJaKo(String sLangString){
		// EN FR DE IT JA KO
		if (sLangString.equals(mSLANGCODE_EN)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_EN);
		} else if (sLangString.equals(mSLANGCODE_FR)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_FR);
		} else if (sLangString.equals(mSLANGCODE_DE)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_DE);
		} else if (sLangString.equals(mSLANGCODE_IT)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_IT);
		} else if (sLangString.equals(mSLANGCODE_JA)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_JA);
		} else if (sLangString.equals(mSLANGCODE_KO)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_KO);
		}
	}

	void setEsDaFiNbNlPtSv(String sLangString){
		// ES DA FI NB NL PT SV
		if (sLangString.equals(mSLANGCODE_ES)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_ES);
		} else if (sLangString.equals(mSLANGCODE_DA)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_DA);
		} else if (sLangString.equals(mSLANGCODE_FI)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_FI);
		} else if (sLangString.equals(mSLANGCODE_NB)) {
			// A device reporting nb gets the query pair LNG=no, so the page parameter differs from
			// the locale code here.
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_NB);
		} else if (sLangString.equals(mSLANGCODE_NL)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_NL);
		} else if (sLangString.equals(mSLANGCODE_PT)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_PT);
		} else if (sLangString.equals(mSLANGCODE_SV)) {
			mfinalURL = String.format(mSZ_URL_STRING, mSLANG_SV);
		}
	}

	void setZh(String sLangString){
		if (sLangString.equals(mSLANGCODE_ZH)) {
			// Chinese is split by country. zh_TW gives LNG=zh-t, while zh_CN, zh_HK or an empty
			// country all give LNG=zh.
			if (getResources().getConfiguration().locale.getCountry().equals(mSCOUNTRYCODE_TW)) {
				mfinalURL = String.format(mSZ_URL_STRING, mSLANG_ZHT);
			} else {
				mfinalURL = String.format(mSZ_URL_STRING, mSLANG_ZH);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.about_url_view:
			{
				// For example, on a pt_BR device the template's %s slot holds LNG=pt, so the query
				// carries that whole pair between its other fixed parameters.
				Uri uri = Uri.parse(mfinalURL);
				Intent intentWeb = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentWeb);
			}
			break;
		// 2.当单击按钮，退出。
		case R.id.about_ok_button:
			finish();
			break;
		default:
			break;
		}
	}

	// 国际化
	static final String mSZ_URL_STRING = "http://solutions.example/cgi-bin/solutions.cgi?MDL=sft014&%s&SRC=IMGV";
	static final String mSLANG_EN = "LNG=en";
	static final String mSLANG_FR = "LNG=fr";
	static final String mSLANG_DE = "LNG=de";
	static final String mSLANG_IT = "LNG=it";
	static final String mSLANG_JA = "LNG=ja";
	static final String mSLANG_KO = "LNG=ko";
	static final String mSLANG_ES = "LNG=es";
	static final String mSLANG_DA = "LNG=da";
	static final String mSLANG_FI = "LNG=fi";
	static final String mSLANG_NB = "LNG=no";
	static final String mSLANG_NL = "LNG=nl";
	static final String mSLANG_PT = "LNG=pt";
	static final String mSLANG_SV = "LNG=sv";
	static final String mSLANG_ZH = "LNG=zh";
	static final String mSLANG_ZHT = "LNG=zh-t";

	/**
	 * These are the locale language codes the matchers compare against; mSLANG_* holds the query
	 * pair written for each match.
	 */
	static final String mSLANGCODE_EN = "en";
	static final String mSLANGCODE_FR = "fr";
	static final String mSLANGCODE_DE = "de";
	static final String mSLANGCODE_IT = "it";
	static final String mSLANGCODE_JA = "ja";
	static final String mSLANGCODE_KO = "ko";
	static final String mSLANGCODE_ES = "es";
	static final String mSLANGCODE_DA = "da";
	static final String mSLANGCODE_FI = "fi";
	static final String mSLANGCODE_NB = "nb";
	static final String mSLANGCODE_NL = "nl";
	static final String mSLANGCODE_PT = "pt";
	static final String mSLANGCODE_SV = "sv";
	static final String mSLANGCODE_ZH = "zh";

	/**
	 * This country code alone selects the traditional-Chinese parameter inside setZh.
	 */
	static final String mSCOUNTRYCODE_TW = "TW";

}
