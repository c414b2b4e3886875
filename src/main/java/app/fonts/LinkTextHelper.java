/*
 * Renders HTML into a TextView with tappable links. The HTML is parsed into spans, and each
 * URLSpan is swapped for a ClickableSpan over the same range and with the same flags. That
 * ClickableSpan opens the URL with a VIEW intent started from the given Activity. The TextView is
 * given LinkMovementMethod so that taps reach the spans.
 */
package app.fonts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public abstract class LinkTextHelper {
    private static void replaceUrlSpan(Activity activity, SpannableStringBuilder strBuilder, URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                activity.startActivity(intent);
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        // The original URLSpan is removed once the replacement is in place, so each range keeps a
        // single click handler.
        strBuilder.removeSpan(span);
    }

    private static void applyHtml(Activity activity, TextView textView, String htmlText) {
        CharSequence sequence = Html.fromHtml(htmlText);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The spans are gathered into an array before the loop, so replacing them during iteration
        // does not disturb the lookup.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            replaceUrlSpan(activity, strBuilder, span);
        }

        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setHtmlText(Activity activity, TextView tv, String html){
        applyHtml(activity, tv, html);
    }

    public static String wrapInDivs(String text){
        // Each line becomes its own div. For example, "a\nb" becomes "<div>a</div><div>b</div>".
        return "<div>" + text.replace("\n", "</div><div>") + "</div>";
    }
}
