/*
 * Activity that browses a remote font catalogue, installs font files from downloaded zips and
 * deletes installed ones, across info, install and uninstall tabs. The whole catalogue is fetched
 * once as JSON into fontListJson. populateFonts then pages through that cached string, filtering
 * by search text and classification, and appends matches to fontItems, which the adapter shows. A
 * search resets the paging and rebuilds the list. Scrolling to the end loads the next page.
 * Downloads go to a temporary zip; installFontsFromZip copies its .ttf entries into the fonts
 * directory and refreshes the uninstall list.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import app.fonts.AppStorage;
import app.fonts.FileDownloader;
import app.fonts.FontItem;
import app.fonts.FontListAdapter;
import app.fonts.LinkTextHelper;
import app.fonts.RequestManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontManager extends AppCompatActivity {

    Context context;

    /**
     * Tag attached to every request this activity adds to the RequestManager queue.
     */
    static String requestTag = "com.oblazo.wizardphotoeditor";

    /** The font web API's address; the one setting that points every URL below elsewhere. */
    public static String serverUrl = "https://www.fontsquirrel.com/";

    EditText searchText;
    /**
     * Items backing fontListAdapter; setupFontList replaces it, so the adapter and this field must
     * be created together.
     */
    List fontItems;
    FontListAdapter fontListAdapter;

    LinearLayoutManager layoutManager;
    int resultCount = 0;
    /**
     * Index in the cached catalogue array where the next page's scan starts; reset to 0 on each
     * search.
     */
    int pageOffset = 0;
    int pageSize = 30;

    String searchQuery = "";

    ArrayList installedFiles;
    UninstallAdapter uninstallAdapter;

    ArrayList classifications;
    /**
     * Selected classification filter; "all" disables the filter in populateFonts.
     */
    String classification = "all";
    /**
     * Whole catalogue response, kept after the first fetch so later searches and pages filter
     * locally without another request.
     */
    String fontListJson = null;

    int totalItemCount;
    int visibleItemCount;

    /**
     * Gate that stops repeated page loads while the list stays at its end; it is set again only
     * when the user starts a new drag.
     */
    private boolean canLoadMore = true;
    int firstVisibleItem;

    private void setupInfiniteScroll() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    canLoadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: first visible 20, 10 rows visible, 30 items in total gives 20 + 10 ==
                // 30, so the end is reached and the next page is appended.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();

                // The end of the list is reached and no new data is being loaded yet
                if (canLoadMore && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                    // Remember that new data is being loaded
                    canLoadMore = false;
                    populateFonts();
                }
            }
        });
    }

    /**
     * Uses the item's license field as a cache for the family-info response. The first call
     * fetches it and then shows the image; later calls reuse it. On a network error nothing is
     * stored and the image view is left as it was.
     */
    public static void loadListingImage(final FontItem item, final ImageView imageView) {
        if (item.license == null) {
            String url = serverUrl + "api/familyinfo/" + item.source;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object result) {
                    String response = (String) result;
                    item.license = response;
                    showListingImage(item, imageView);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Add the request to the RequestQueue.
            RequestManager.getInstance(MainActivity.context).addToRequestQueue(
                    stringRequest,
                    requestTag
            );
        } else {
            showListingImage(item, imageView);
        }
    }
    /**
     * Reads listing_image from the first object of the cached family-info array and loads it with
     * Picasso; an empty URL loads nothing, and any parse failure is only printed.
     */
    public static void showListingImage(final FontItem item, final ImageView imageView) {
        try {
            if (item == null || imageView == null) {
                return;
            }
            JSONArray listingImage = new JSONArray(item.license);
            JSONObject listingImageObject = listingImage.getJSONObject(0);
            String listingImageUrl = listingImageObject.getString("listing_image");

            if (!listingImageUrl.equals("")) {
                Picasso
                        .with(MainActivity.context)
                        .load(listingImageUrl)
                    .into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans from pageOffset and keeps an entry only if its family name contains the query,
     * ignoring case, and its classification matches. It stops after pageSize matches. pageOffset
     * moves to one past the last match added, so entries skipped after it are scanned again on the
     * next page. Example: with pageSize 30 and the 30th match at index 74, the next call starts at
     * 75.
     */
    void populateFonts() {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(fontListJson);
            int fontCount = jsonArray.length();

            // An empty catalogue returns here without notifying the adapter.
            if (fontCount == 0) return;
            int fontLoaded = 0;
            for (int i = pageOffset; i < fontCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String fontName = jsonObject.getString("family_name");
                // filter by query
                if (! fontName.toUpperCase().contains(searchQuery.toUpperCase())) {
                    continue;
                }

                // filter by classification
                if (! (classification.equals("all") || classification.equals(jsonObject.getString("classification")))) {
                    continue;
                }

                FontItem fontItem = new FontItem();
                fontItem.name = fontName;
                fontItem.source = jsonObject.getString("family_urlname");
                // The author field holds the classification here, not a person.
                fontItem.author = jsonObject.getString("classification");
                fontItem.size = jsonObject.getInt("family_count");
                fontItems.add(fontItem);
                fontLoaded++;
                pageOffset = i + 1;
                if (fontLoaded >= pageSize) {
                    break;
                }

            }
        } catch (JSONException e) {
            return;
        }
        fontListAdapter.notifyDataSetChanged();
    }
    /**
     * Back and the home button both end through here, so the caller always gets RESULT_OK.
     */
    public void closeWithResult() {
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Order matters: the query and offset are reset before setupFontList creates a new list and
     * adapter, and loadFontList then fills it from the cache or the network.
     */
    void performSearch() {
        searchQuery = searchText.getText().toString();
        pageOffset = 0;
        hideKeyboard(searchText);
        setupFontList();
        loadFontList();
    }

    /**
     * Only the base name of each entry is used, with "-webfont" removed, so any folders inside the
     * zip are dropped. A file with the same name in the fonts directory is overwritten. Any
     * exception shows an error toast and stops the remaining entries, and the zip is closed by
     * try-with-resources.
     */
    public void installFontsFromZip(final String zipPath) {
        try (ZipFile zipFile = new ZipFile(new File(zipPath))) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while(entries.hasMoreElements()){
                ZipEntry zipElement = entries.nextElement();

                // Matches .ttf case-insensitively; directories and other files are skipped.
                if (!zipElement.isDirectory() && zipElement.getName().toUpperCase().endsWith(".TTF")) {
                    File f = new File(zipElement.getName());
                    String outputFilename = f.getName().replace("-webfont", "");
                    File newFontFile = new File(AppStorage.getFontsDir(), outputFilename);

                    InputStream is = zipFile.getInputStream(zipElement);
                    //extract file if not a directory

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFontFile));
                    int readByte;
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the entry.
                    while((readByte=is.read(buffer))!=-1){
                        bos.write(buffer,0,readByte);
                    }
                    //close buffered writer
                    is.close();
                    bos.close();

                    Toast.makeText(context, getString(R.string.installed, outputFilename), Toast.LENGTH_SHORT).show();

                    // Runs after each extracted font, so the uninstall tab lists new files at
                    // once.
                    refreshInstalledFonts();
                }
            }

        } catch (Exception e) {
            Toast.makeText(context, "ERROR " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    /**
     * The clear button only empties the field; the list keeps its current results until the next
     * search.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSearch:
                performSearch();
                break;
            case R.id.ivClearText:
                EditText etSearchTerm = findViewById(R.id.etSearchTerm);
                etSearchTerm.setText("");
                break;
        }
    }

    /**
     * Only the layout, up arrow and title are set here; the tabs, lists and listeners are built in
     * onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_font_manager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.font_manager));
    }

    /**
     * No menu items are added. This callback builds the activity's UI, and returning true keeps
     * the empty menu. The catalogue is not fetched here; it is fetched only through performSearch,
     * from the search button, the keyboard's search action or a spinner selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        showInfo();
        setupFontList();
        refreshInstalledFonts();
        loadClassifications();

        // setup() must run before tabs are added to a TabHost found in the layout. The three tabs
        // map to the tab1, tab2 and tab3 content views.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        String infoTabName = getString(R.string.font_manager_tab_info);
        TabHost.TabSpec infoTabSpec = tabHost.newTabSpec(infoTabName);
        infoTabSpec.setContent(R.id.tab1);
        infoTabSpec.setIndicator(infoTabName);
        tabHost.addTab(infoTabSpec);

        String installTabName = getString(R.string.font_manager_tab_install);
        TabHost.TabSpec installTabSpec = tabHost.newTabSpec(installTabName);
        installTabSpec.setContent(R.id.tab2);
        installTabSpec.setIndicator(installTabName);
        tabHost.addTab(installTabSpec);

        String uninstallTabName = getString(R.string.font_manager_tab_uninstall);
        TabHost.TabSpec uninstallTabSpec = tabHost.newTabSpec(uninstallTabName);
        uninstallTabSpec.setContent(R.id.tab3);
        uninstallTabSpec.setIndicator(uninstallTabName);
        tabHost.addTab(uninstallTabSpec);


        TabWidget tabWidget = findViewById(android.R.id.tabs);
        for(int i = 0; i < tabWidget.getChildCount(); i++) {
            // Title
            TextView tv = (TextView) tabWidget.getChildTabViewAt(i).findViewById(android.R.id.title);
            // Shrinks every tab label to 11dip.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        searchText = findViewById(R.id.etSearchTerm);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search; other actions return false
                // so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled; only home has an effect.
        switch (item.getItemId()) {
            case android.R.id.home:
                closeWithResult();
                return true;
            default:
                return true;
        }
    }

    public void loadFontList() {
        // Once paging has started, this stops loading when pageOffset has reached resultCount; at
        // offset 0, after a new search, the check never blocks.
        if (pageOffset > 0 && pageOffset >= resultCount) return;
        String url =serverUrl + "api/fontlist/all";

        // With the catalogue cached, this only filters the next page locally; no request is sent.
        if (fontListJson != null) {
            populateFonts();
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object result) {
                String response = (String) result;
                // The loading overlay is hidden on both success and error, so a failed fetch does
                // not leave it showing.
                findViewById(R.id.rlLoading).setVisibility(View.GONE);
                fontListJson = response;
                populateFonts();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.rlLoading).setVisibility(View.GONE);
            }
        });
        // Add the request to the RequestQueue.
        findViewById(R.id.rlLoading).setVisibility(View.VISIBLE);
        RequestManager.getInstance(this.getApplicationContext()).addToRequestQueue(
                stringRequest,
                requestTag
        );
    }

    /**
     * Also clears focus so the field stops holding the cursor after a search.
     */
    void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    void showInfo() {


        String html = AppStorage.readRawResource(this, R.raw.font_manager);
        // Drops the shared-storage prefix from the path shown to the user, e.g.
        // "/storage/emulated/0/a/b" becomes "/a/b", then replaces the FONTS_DIR placeholder in the
        // raw HTML.
        String internalDir = AppStorage.getFontsDir().replace("storage/emulated/0/", "");
        html = html.replace("FONTS_DIR", internalDir);
        html = LinkTextHelper.wrapInDivs(html);
        LinkTextHelper.setHtmlText(this, findViewById(R.id.tvInfo), html);
    }

    /**
     * Each row's view tag carries its position as an Integer, which both handlers use to look up
     * the FontItem in fontItems.
     */
    void setupFontList() {
        fontItems = new ArrayList<>();


        View.OnClickListener infoHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) v.getTag();
                String pageUrl = serverUrl + "fonts/" + ((FontItem) fontItems.get(tag)).source;
                // Opens the family's page on the font site in whatever app handles the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                startActivity(intent);

            }
        };

        View.OnClickListener downloadHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) v.getTag();
                String zipUrl = serverUrl + "fonts/download/" + ((FontItem) fontItems.get(tag)).source;
                // Each font downloads to its own temporary path, so two downloads at once do not
                // write the same file.
                final String zipPath = AppStorage.getAppDir() + "/fontziptemp" + tag;

                new FileDownloader(context, zipUrl, zipPath) {
                    @Override
                    public void onDownloadFinished(boolean result) {
                        if (result) {
                            installFontsFromZip(zipPath);
                            AppStorage.deleteFile(zipPath);
                        }
                    }
                };
            }
        };

        fontListAdapter = new FontListAdapter(fontItems, infoHandler, downloadHandler);
        layoutManager = new LinearLayoutManager(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(fontListAdapter);
        recyclerView.setLayoutManager(layoutManager);
        setupInfiniteScroll();
    }

    /**
     * Rebuilds the uninstall list from the fonts directory, sorted ignoring case and leaving out
     * subdirectories.
     */
    void refreshInstalledFonts() {
        installedFiles = new ArrayList();
        File dir = new File(AppStorage.getFontsDir());
        String[] list = dir.list();
        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < list.length; i++) {
            String f = list[i];
            File child = new File(dir,f);
            if (child.isDirectory()) continue;

            installedFiles.add(f);
        }

        ListView uninstallFontListView = findViewById(R.id.lvFontsToUninstall);
        uninstallAdapter = new UninstallAdapter(installedFiles);
        uninstallFontListView.setAdapter(uninstallAdapter);
    }

    /**
     * "all" is added first so it is the first spinner entry and the default filter.
     */
    void loadClassifications() {
        classifications = new ArrayList();
        classifications.add("all");

        String classificationsUrl =serverUrl + "api/classifications";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, classificationsUrl, new Response.Listener() {
            @Override
            public void onResponse(Object result) {
                String response = (String) result;
                JSONArray responseArray = new JSONArray();
                try {
                    responseArray = new JSONArray(response);
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject element = responseArray.getJSONObject(i);
                        // Names are URL-decoded as UTF-8 before display and matching.
                        classifications.add(URLDecoder.decode(element.getString("name"), "UTF-8"));
                    }
                } catch (Exception e) {
                }

                Spinner classificationSpinner = findViewById(R.id.spinClassification);
                ArrayAdapter arrayAdapter = new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, classifications);
                classificationSpinner.setAdapter(arrayAdapter);
                AdapterView.OnItemSelectedListener spinnerHandler = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                        // Selecting a classification stores it and reruns the search from the
                        // first page.
                        classification = parent.getItemAtPosition(position).toString();
                        performSearch();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                };
                classificationSpinner.setOnItemSelectedListener(spinnerHandler);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        RequestManager.getInstance(MainActivity.context).addToRequestQueue(
                stringRequest,
                requestTag
        );
    }

    /**
     * Rows for installed font files; each row's delete button removes the file from disk and the
     * row from the list.
     */
    private class UninstallAdapter extends ArrayAdapter {
        ArrayList fileNames;
        public UninstallAdapter(ArrayList data) {
            // The resource id is -1 because getView inflates its own row layout.
            super(context, -1, data);
            fileNames = data;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.list_of_fonts_to_uninstall__item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.tvText);
            final String fileName = (String) fileNames.get(position);
            textView.setText(fileName);

            ImageView iv = (ImageView) rowView.findViewById(R.id.ivDelete);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The captured position must still match this file, so the row is removed by
                    // position from installedFiles, the same list the adapter holds, and the
                    // adapter is refreshed.
                    String uninstallFile = AppStorage.getFontsDir() + "/" + fileName;
                    AppStorage.deleteFile(uninstallFile);
                    installedFiles.remove(position);
                    uninstallAdapter.notifyDataSetChanged();
                }
            });

            return rowView;
        }
    }
}
