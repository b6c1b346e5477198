/*
 * Shows three introductory texts with underlined tappable ranges at fixed character offsets. Two
 * kinds of span close the screen and hand the caller a result code: 87 from dismissSpan and 94
 * from backSpan. The third kind opens a mail composer filled in from string resources. If no app
 * can open it, the mail body is offered through a plain-text share instead. The span objects are
 * fields, so one instance can be attached to several texts.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;

public class EnvironmentIntroductionActivity extends Activity{
    ClickableSpan dismissSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // The caller tells the two exits apart only by this code. No result intent is set.
            setResult(87);
            finish();
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }
    };

    ClickableSpan backSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // This code must stay different from dismissSpan's 87 so the caller can tell which
            // link was tapped.
            setResult(94);
            finish();
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_introduction);

        SpannableString a1 = new SpannableString(getString(R.string.String_Login_Intro_A1));
        // The offsets are fixed positions in the resource text, so the span is set only when the
        // text reaches index 164. With a shorter translation the text is shown unlinked instead of
        // making setSpan throw.
        if (a1.length() >= 165) {
            a1.setSpan(emailLinkSpan,160, 164, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        SpannableString a2 = new SpannableString(getString(R.string.String_Login_Intro_A2));
        if (a2.length() >= 86) {
            // This is the same dismissSpan instance that the select text uses. It holds no state,
            // so sharing it only means both links behave alike.
            a2.setSpan(dismissSpan,57, 62, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            a2.setSpan(emailLinkSpan,82, 86, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        SpannableString select = new SpannableString(getString(R.string.String_Login_Intro_Select));
        // Index 28 is the end of the last range set below, so any shorter text gets neither link.
        if (select.length() >= 28) {
            select.setSpan(backSpan ,14, 19, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            select.setSpan(dismissSpan ,23, 28, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView tvA1 =  (TextView) findViewById(R.id.tv_env_intro_a1);
        tvA1.setText(a1);
        // Without LinkMovementMethod the TextView never delivers taps to the ClickableSpans. The
        // transparent highlight hides the pressed-link background.
        tvA1.setMovementMethod(LinkMovementMethod.getInstance());
        tvA1.setHighlightColor(Color.TRANSPARENT);

        TextView tvA2 =  (TextView) findViewById(R.id.tv_env_intro_a2);
        tvA2.setText(a2);
        tvA2.setMovementMethod(LinkMovementMethod.getInstance());
        tvA2.setHighlightColor(Color.TRANSPARENT);

        TextView tvSelect =  (TextView) findViewById(R.id.tv_env_intro_select);
        tvSelect.setText(select);
        tvSelect.setMovementMethod(LinkMovementMethod.getInstance());
        tvSelect.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * This field is declared after onCreate, but instance field initializers run when the object
     * is constructed. It is therefore already set when onCreate attaches it.
     */
    ClickableSpan emailLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
                String subject = getString(R.string.String_Custom_Service_Mail_Subject);
                String mailto = getString(R.string.String_Custom_Service_Mail);
                String body = getString(R.string.String_Login_Intro_Mail_Content);

                try {
                    Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                    // The mailto address part is left empty and the recipient goes in the "to"
                    // query parameter. Each value is passed through Uri.encode so spaces, '&' or
                    // '=' in the resources cannot split the query.
                    Uri uri = Uri.parse("mailto:" +
                            "?subject=" + Uri.encode(subject) +
                            "&to=" + Uri.encode(mailto) +
                            "&body=" + Uri.encode(body));
                    mailIntent.setData(uri);
                    startActivity(mailIntent);
                } catch (Exception e) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                }
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }
    };

}
