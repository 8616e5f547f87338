/*
 * Searches places near a point through a place-search web API on a background thread and keeps the
 * hits in settingsManager.areas. The constructor shows a cancelable progress dialog tied to the
 * task. requestSearch sends the request, stops on any error message, including one present after
 * the key-limit check, and otherwise calls storeResults, which scans the JSON text with
 * extractBetween and cleans each value with decodeText. showSearchResults then closes the dialog
 * and shows the error, opens SearchRespActivity, or shows an empty-result toast.
 */
package com.minolin.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PlaceSearchTask extends AsyncTask<Void, Void, Void>
{
    // Параметры запроса
    String query;
    MainActivity activity;
    Context context;
    GeoPoint point;

    // Запрос
    ApiResponse response;
    android.app.ProgressDialog progressDialog;
    /**
     * The anonymous cancel listener uses this field because its own this is the listener.
     */
    PlaceSearchTask self = this;

    PlaceSearchTask(String queryString, GeoPoint geoPoint, MainActivity act)
    {
        query = queryString;
        activity = act;
        context = activity.getApplicationContext();
        point = geoPoint;

        progressDialog = new android.app.ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.search));
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
        {
            public void onCancel(android.content.DialogInterface dialog)
            {
                self.cancel(true);
            }
        });
        progressDialog.show();
    }

    protected Void requestSearch(Void... unused)
    {
        // Получаем язык для ответа
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        String request = "";

        try
        {
            // Only the query is URL-encoded; page=1 with count=50 asks for at most the first 50
            // hits, with no category filter.
            request = "https://api.minolin.org/?key=" + ApiKeyHelper.getApiKey(activity.settingsManager) +
                    "&function=place.search&q=" + URLEncoder.encode(query, "utf-8") +
                    "&lat=" + String.valueOf(point.getLat()) + "" +
                    "&lon=" + String.valueOf(point.getLon()) + "" +
                    "&format=json" +
                    "&pack=gzip" +
                    "&language=" + lang + "" +
                    "&data_blocks=location" +
                    "&page=1" +
                    "&count=50" +
                    "&category=" +
                    "&categories_or=" +
                    "&categories_and=";
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        // Выполняем HTTP запрос к серверу
        response = HttpHelper.fetch(request, "", "", "text", true, null);

        // Проверяем не была ли отмена в процессе запроса
        if (isCancelled())
            return null;

        // Разбираем полученный ответ
        if (!response.errorMessage.equals(""))
            return null;

        // Проверяем лимит ключа
        activity.settingsManager.checkKeyLimit(response);

        // Read again because checkKeyLimit is handed the response; any message present after that
        // call also skips parsing.
        if (!response.errorMessage.equals(""))
            return null;

        // On any error this is skipped, so settingsManager.areas keeps whatever an earlier search
        // left there.
        storeResults();

        return null;
    }

    protected void showSearchResults(Void unused)
    {
        progressDialog.cancel();

        if (!response.errorMessage.equals(""))
        {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(activity);

            // Set title
            alertDialogBuilder.setTitle("");

            // Set dialog message
            alertDialogBuilder.setMessage(response.errorMessage)
                    .setCancelable(false)
                    .setPositiveButton("ok", null);

            // Create alert dialog
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();

            // Show it
            alertDialog.show();
            return;
        }

        // A null or empty list counts as no results, and then show_history is hidden as well.
        if (activity.settingsManager.areas != null && activity.settingsManager.areas.size() > 0)
        {
            Intent myIntent = new Intent(activity, SearchRespActivity.class);
            activity.startActivity(myIntent);
        }
        else
        {
            Toast toast = Toast.makeText(context, activity.getString(R.string.search_empty), Toast.LENGTH_LONG);
            toast.show();
            activity.findViewById(R.id.show_history).setVisibility(View.GONE);
        }
    }

    @Override protected Void doInBackground(Void... unused)
    {
        return requestSearch();
    }

    @Override protected void onPostExecute(Void unused)
    {
        showSearchResults(unused);
    }

    @Override protected void onProgressUpdate(Void... values)
    {

    }

    public void storeResults()
    {
        // The list is replaced before parsing, so previous hits are gone even when nothing parses.
        activity.settingsManager.areas = new ArrayList<PlaceItem>();

        String title;

        // Удаление служебных символов перед парсингом, подставляем на их места идентификаторы
        response.json = response.json.replaceAll("\\\\\\\"", "@quote@");
        // Same for an escaped ], so a value holding one does not end the tags array early.
        response.json = response.json.replaceAll("\\\\\\]", "@bracket@");

        // Each extractBetween call deletes through its match, so title, tags, distance, lon and
        // lat must be read in this order per hit.
        StringBuffer remaining = new StringBuffer(this.response.json);

        PlaceItem result;

        while (true)
        {
            result = new PlaceItem();

            // Получаем заголовок места
            title = extractBetween(remaining, "\"title\":\"", "\",");
            // An empty title ends parsing, as does a missing distance, lon or lat below; a hit cut
            // short that way is not added.
            if (title.equals(""))
                break;

            result.title = decodeText(title);

            // Получаем список тегов
            String tagsText = extractBetween(remaining, "\"tags\":", "]");

            if (!tagsText.equals(""))
            {
                StringBuffer tags = new StringBuffer(tagsText);

                while (true)
                {
                    String tag = extractBetween(tags, "\"title\":\"", "\"");
                    if (tag.equals(""))
                        break;

                    if (result.tags.equals(""))
                        result.tags = decodeText(tag);
                    else
                        result.tags += ", " + decodeText(tag);
                }
            }

            // Получаем остальные поля
            String distance = extractBetween(remaining, "\"distance\":", ",");
            if (distance.equals(""))
                break;

            // E.g. "distance":120, yields 120; lon and lat below end at the next comma the same
            // way.
            result.distance = Integer.valueOf(distance);

            String lon = extractBetween(remaining, "\"lon\":", ",");
            if (lon.equals(""))
                break;

            result.lon = Double.valueOf(lon);

            String lat = extractBetween(remaining, "\"lat\":", ",");
            if (lat.equals(""))
                break;

            result.lat = Double.valueOf(lat);

            // Добавляем объект в хранилище
            activity.settingsManager.areas.add(result);
        }

        activity.settingsManager.selectedResultIndex = 0;
    }

    /**
     * Returns the text between the first begin and the next end after it, deleting the buffer
     * through that end so repeated calls walk forward; e.g. a"x":5,b with begin "x": and end ,
     * returns 5 and leaves b. A missing begin leaves the buffer untouched, a missing end cuts it
     * after begin, and both return "" like an empty value.
     */
    public String extractBetween(StringBuffer str, String begin, String end)
    {
        int pos1 = str.indexOf(begin);
        if (pos1 < 0)
            return "";

        str.delete(0, pos1 + begin.length());
        int pos2 = str.indexOf(end);

        if (pos2 < 0)
            return "";

        String result = str.substring(0, pos2);
        str.delete(0, pos2 + end.length());

        return result;
    }

    /**
     * Turns each backslash, letter u and four hex digits into the char of that code, e.g. digits
     * 0041 give A, then drops every other backslash and restores the two placeholders from
     * storeResults.
     */
    public String decodeText(String text)
    {
        // Декодируем последовательности \\uXXXX в символы
        while (true)
        {
            int pos = text.indexOf("\\u");
            if (pos < 0)
                break;

            int utf = Integer.parseInt(text.substring(pos+2, pos+6), 16);
            text = text.substring(0, pos) + (char)utf + text.substring(pos+6);
        }
        text = text.replaceAll("\\\\", "");
        text = text.replaceAll("@quote@", "\"");
        text = text.replaceAll("@bracket@", "]");

        return text;
    }
}
