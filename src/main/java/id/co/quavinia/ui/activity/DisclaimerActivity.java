/*
 * Shows the about screen: five titled sections whose content starts hidden, each title toggling
 * its own section when tapped. Content comes from string resources, the app version name, and a
 * bulleted list built from the what's-new string array.
 */
package id.co.quavinia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppUtils;

import technology.mainspring.babenews.R;

public class DisclaimerActivity extends BaseThemeActivity implements View.OnClickListener
{
    private JTextView disclaimerContent;
    private JTextView hakiContent;
    private JTextView versionContent;
    private JTextView whatsNewContent;
    private JTextView commentContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        setTitle(getString(R.string.txt_category_title_about));

        // The header is set to a fixed dark grey color.
        applyHeaderColor("#212121");

        JTextView title1 = (JTextView) findViewById(R.id.txtTentangTitle);
        JTextView title2 = (JTextView) findViewById(R.id.txtHAKITitle);
        JTextView title3 = (JTextView) findViewById(R.id.txtVersiTitle);
        JTextView title4 = (JTextView) findViewById(R.id.txtNewTitle);
        JTextView title5 = (JTextView) findViewById(R.id.txtCommentTitle);

        // Every title starts with "+" followed by spaces because toggleSection replaces only the
        // first character to switch between "+" and "-".
        title1.setText("+  " + getResources().getString(R.string.babe_about_title));
        title2.setText("+  " + getResources().getString(R.string.babe_disclaimer_HAKI));
        title3.setText("+  " + getResources().getString(R.string.babe_version));
        title4.setText("+  " + getResources().getString(R.string.setting_whats_new));
        title5.setText("+  " + getResources().getString(R.string.babe_disclaimer_comment_title));

        title1.setOnClickListener(this);
        title2.setOnClickListener(this);
        title3.setOnClickListener(this);
        title4.setOnClickListener(this);
        title5.setOnClickListener(this);

        disclaimerContent = (JTextView) findViewById(R.id.txtDisclaimerContent);
        hakiContent = (JTextView) findViewById(R.id.txtHAKIContent);
        versionContent = (JTextView) findViewById(R.id.txtVersiContent);
        whatsNewContent = (JTextView) findViewById(R.id.txtNewContent);
        commentContent = (JTextView) findViewById(R.id.txtCommentContent);

        String disclaimerContentTxt = getString(R.string.babe_about);
        // The about and version texts pass through AppUtils.toSpanned, while the other three
        // sections use setTextList.
        disclaimerContent.setText(AppUtils.toSpanned(disclaimerContentTxt));
        disclaimerContent.setVisibility(View.GONE);

        String hakiContentTxt = getString(R.string.babe_HAKI_content);
        hakiContent.setTextList(hakiContentTxt);
        hakiContent.setVisibility(View.GONE);

        String versionName = AppUtils.getVersionName(this);
        versionContent.setText(AppUtils.toSpanned(versionName));
        versionContent.setVisibility(View.GONE);

        String whatsNewend = buildWhatsNewHtml();
        whatsNewContent.setTextList(whatsNewend);
        whatsNewContent.setVisibility(View.GONE);

        String commentContentTxt = getString(R.string.babe_disclaimer_comment);
        commentContent.setTextList(commentContentTxt);
        commentContent.setVisibility(View.GONE);
    }

    @Override
    protected void setupContent()
    {

    }
    /**
     * Wraps each what's-new entry in li tags inside one ul; two entries give
     * "<ul><li>A</li><li>B</li></ul>", an empty array gives "<ul></ul>", and any exception yields
     * an empty string.
     */
    private  String buildWhatsNewHtml()
    {
        String returnedString;
        try
        {
            String[] strArray = getResources().getStringArray(R.array.whats_new);
            returnedString = "<ul>";
            for (String str : strArray) returnedString += "<li>" + str + "</li>";
            returnedString += "</ul>";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnedString = "";
        }
        return returnedString;
    }
    @Override
    public void onClick(View v)
    {
        // Each title id maps to the content view it expands or collapses.
        if(v.getId() == R.id.txtTentangTitle) toggleSection(v, disclaimerContent);
        else if(v.getId() == R.id.txtHAKITitle) toggleSection(v, hakiContent);
        else if(v.getId() == R.id.txtVersiTitle) toggleSection(v, versionContent);
        else if(v.getId() == R.id.txtNewTitle) toggleSection(v, whatsNewContent);
        else if(v.getId() == R.id.txtCommentTitle) toggleSection(v, commentContent);
    }

    /**
     * Flips the target between visible and gone and swaps the title's first character, so "+
     * About" becomes "-  About" when opened and changes back when closed.
     */
    private void toggleSection(View v, View target)
    {
        TextView title = (TextView) v;
        if(target.getVisibility() == View.VISIBLE)
        {
            target.setVisibility(View.GONE);
            title.setText("+" + title.getText().toString().substring(1));
        }
        else
        {
            target.setVisibility(View.VISIBLE);
            title.setText("-" + title.getText().toString().substring(1));
        }
    }
}
