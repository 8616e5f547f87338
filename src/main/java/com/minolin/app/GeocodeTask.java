/*
 * Geocodes a free-text query near the visible map region on a background thread and hands the hits
 * to the map. The constructor shows a cancelable progress dialog whose cancel also cancels the
 * task. requestGeocode picks a response language from the device locale, derives the center and
 * span from the two corners and fetches the response into a field. showResults then closes the
 * dialog and either shows the error or scans the text for title and position pairs, passing the
 * list to mapProvider.setMapObjects.
 */
package com.minolin.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GeocodeTask extends AsyncTask<Void, Void, Void>
{
    // Параметры запроса
    String query;
    MainActivity activity;
    Context context;
    GeoPoint corner1, corner2, center;

    ApiResponse response;
    String firstCoord, secondCoord;
    android.app.ProgressDialog progressDialog;
    /**
     * Lets the anonymous cancel listener reach the task, since this inside the listener is the
     * listener itself.
     */
    GeocodeTask self;

    // Результаты запроса
    ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();

    /**
     * Builds and shows the dialog at once, so it is up while the request runs; dismissing it with
     * back calls cancel(true) on the task.
     */
    GeocodeTask(String queryString, GeoPoint leftCorner, GeoPoint rightCorner, GeoPoint centerPoint, MainActivity act)
    {
        activity = act;
        self = this;
        query = queryString;
        context = activity.getApplicationContext();
        corner1 = leftCorner;
        corner2 = rightCorner;
        center = centerPoint;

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

    protected Void requestGeocode(Void... unused)
    {
        // Получаем язык для ответа
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();
        String language;

        lang = lang.toLowerCase(Locale.US);
        country = country.toLowerCase(Locale.US);

        // Only ru, uk, be and tr map to their own locale tag, and English with country br gives
        // en-BR; any other locale, such as pt_BR, falls back to en-US.
        if (lang.equals("ru"))
            language = "ru-RU";
        else
        if (lang.equals("uk"))
            language = "uk-UA";
        else
        if (lang.equals("be"))
            language = "be-BY";
        else
        if (lang.equals("en") && country.equals("br"))
            language = "en-BR";
        else
        if (lang.equals("tr"))
            language = "tr-TR";
        else
        language = "en-US";

        // Вычисляем разницу координат
        double mapW = corner2.getLon() - corner1.getLon();
        // When the view crosses the 180° meridian the right corner has the smaller longitude, so
        // 360 is added; e.g. corners at 170 and -170 give -340 + 360 = 20 degrees.
        mapW = mapW < 0 ? mapW + 360 : mapW;

        double mapH = corner1.getLat() - corner2.getLat();

        String request = "";
        mapW = Math.abs(mapW);
        mapH = Math.abs(mapH);

        try
        {
            // ll is the center as longitude then latitude, and spn is the width and height in
            // degrees; only the query and the language are URL-encoded.
            request = "https://geocode-maps.yandex.ru/1.x/?geocode=" + URLEncoder.encode(query, "utf-8") +
                    "&format=json&lang=" + URLEncoder.encode(language, "utf-8") +
                    "&ll=" + String.valueOf(center.getLon()) + "," + String.valueOf(center.getLat()) +
                    "&spn=" + String.valueOf(mapW) + "," + String.valueOf(mapH);
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        // Выполняем HTTP запрос к серверу
        response = HttpHelper.fetch(request, "", "", "text", false, null);

        // Проверяем не была ли отмена в процессе запроса
        if (isCancelled())
            return null;

        return null;
    }

    protected void showResults(Void unused)
    {
        // Runs on the UI thread after doInBackground, and the dialog is closed on both the error
        // and the success path.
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

        // Each pass finds a "text" key, then the next "pos" key, and cuts response.json past what
        // it read so the next pass finds the next hit; the first missing marker ends the loop and
        // drops that partial hit.
        while (true)
        {
            int titlePos = response.json.indexOf("\"text\":");
            if (titlePos < 0)
                break;

            // The 8 skipped characters are the 7-character "text": key plus the opening quote;
            // e.g. "text":"Park","kind" leaves Park","kind", so the title is Park and 2 more
            // characters skip the quote and comma.
            response.json = response.json.substring(titlePos+8);
            titlePos = response.json.indexOf("\",");
            if (titlePos < 0)
                break;

            String title = response.json.substring(0, titlePos);
            response.json = response.json.substring(titlePos+2);

            int posIndex = response.json.indexOf("\"pos\":\"");
            if (posIndex < 0)
                break;

            response.json = response.json.substring(posIndex+7);
            // pos holds two numbers split by one space, e.g. "37.61 55.75" gives firstCoord 37.61
            // and secondCoord 55.75.
            posIndex = response.json.indexOf(" ");
            if (posIndex < 0)
                break;

            firstCoord = response.json.substring(0, posIndex);
            response.json = response.json.substring(posIndex+1);

            posIndex = response.json.indexOf("\"");
            if (posIndex < 0)
                break;

            secondCoord = response.json.substring(0, posIndex);

            GeocodeResult result = new GeocodeResult();
            // pos gives the longitude first, then the latitude.
            result.lon = Double.valueOf(firstCoord);
            result.lat = Double.valueOf(secondCoord);
            result.title = title;
            results.add(result);
        }

        // Передаем результаты на карту
        activity.mapProvider.setMapObjects(results);
    }

    @Override protected Void doInBackground(Void... unused)
    {
        return requestGeocode();
    }

    /**
     * AsyncTask skips onPostExecute for a cancelled task, so a cancelled search neither shows an
     * error nor changes the map objects.
     */
    @Override protected void onPostExecute(Void unused)
    {
        showResults(unused);
    }

    @Override protected void onProgressUpdate(Void... values)
    {

    }
}
