/*
 * Wraps the project's triggering REST service as asynchronous Volley calls that list projects,
 * beacons, devices, zones and triggers, and that create, update, replace or delete beacons and
 * badge, portal and sub-zone triggers. One shared instance from getInstance holds the project id,
 * which is added to every URL except the project list. It also owns a started request queue backed
 * by a 4 MiB disk cache in the app's cache directory. Each method builds its URL, logs it, queues
 * a request and returns at once, and the result reaches the caller's listener later. Failures that
 * carry an HTTP response end in displayError, which shows a short toast; write calls send a model
 * object converted to JSON through Gson, and delete calls accept an empty reply.
 */
package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public call only enqueues work and returns void, so callers get data solely through the
 * listener they pass. Errors never reach the caller: each request uses its own error listener,
 * which routes to displayError, so a caller waiting on its listener gets no callback when a
 * request fails.
 */
public class TriggeringRS {

    /**
     * Lazily created by getInstance and kept for the life of the process, so the Context and
     * project id of the first call stay in use.
     */
    private static TriggeringRS instance = null;
    /**
     * Used only to show error toasts. Whatever Context the first caller passes is held as long as
     * the instance lives.
     */
    private Context context;

    private final int TIMEOUT_MS = 5000; // Millis
    private static final String TRIGGERING_API_URL = "http://api.service.example/triggering-rs/1/";
    /**
     * Appended as projet_id to every service URL except the project list. It is fixed at
     * construction and never changes afterwards.
     */
    private String projectId;
    /**
     * Static and shared by all calls. Each run of the constructor replaces it with a new queue, so
     * the last instance built decides where requests go.
     */
    static RequestQueue mRequestQueue;

    /**
     * Builds and starts a private request queue instead of using a default one, so the cache
     * location and size are set here. The constructor is public, so direct calls bypass the
     * singleton and replace the shared queue as well.
     */
    public TriggeringRS(Context context, String projectID) {
        super();
        this.context = context;

        // 1024 * 1024 * 4 = 4,194,304 bytes of disk cache under the app's cache directory.
        // Cacheable GET replies may be served from here according to the server's cache headers.
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024 * 4);
        Network network = new BasicNetwork(new HurlStack());
        // A plain HTTP stack on BasicNetwork. The queue starts its dispatcher threads only when
        // start() runs, so requests added before start() would just wait in the queue.
        mRequestQueue = new RequestQueue(cache, network);
        // Responses and errors from this queue are delivered on the main thread, which is why the
        // listeners and the Toast in displayError can touch the UI directly.
        mRequestQueue.start();
        projectId = projectID;
    }

    /**
     * Not synchronized, so only the first call's arguments count. A later call with a different
     * projectId still gets the instance built with the first one. Two threads racing here could
     * each build an instance and replace the shared queue.
     */
    public static TriggeringRS getInstance(Context context, String projectId) {
        if (TriggeringRS.instance == null) {
            TriggeringRS.instance = new TriggeringRS(context, projectId);
        }
        return TriggeringRS.instance;
    }


    /**
     * Lists the projects as a JSON array. This is the only call not scoped by projectId, so it can
     * be used before a project is chosen.
     */
    public void getProjects(
            final Response.Listener<JSONArray> responseListener) {

        String urlDemande = TRIGGERING_API_URL + "projets";
        Log.d("DEBUG", "getProjects -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each call passes its own title, so the toast tells the user which
                        // operation failed.
                        displayError(error, "getProjects ERROR");
                    }
                });
        // add() returns at once, and the listener runs later when the reply is parsed as a
        // JSONArray. A reply that is not an array arrives as a ParseError, which has no
        // networkResponse, so displayError ignores it.
        mRequestQueue.add(jsArrayRequest);

    }

    /**
     * Fetches the project's beacons as a JSON array. updateBeacon posts to the same "balises"
     * path, while per-beacon actions add the beacon id as a path segment.
     */
    public void getBeacons(
            final Response.Listener<JSONArray> responseListener) {

        String urlDemande = TRIGGERING_API_URL + "balises?projet_id=" + projectId;
        Log.d("DEBUG", "getBeacons -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getBeacons ERROR");
                    }
                });
        mRequestQueue.add(jsArrayRequest);

    }

    /**
     * Fetches the project's devices as a JSON array using the same GET pattern as getBeacons.
     */
    public void getDispositifs(
            final Response.Listener<JSONArray> responseListener) {

        String urlDemande = TRIGGERING_API_URL + "dispositifs?projet_id=" + projectId;
        Log.d("DEBUG", "getDispositifs -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getSDispositifs ERROR");

                    }
                });
        mRequestQueue.add(jsArrayRequest);

    }

    /**
     * Unlike the list calls, this expects a JSON object at the top level. A null target leaves the
     * filter out and asks for all triggers of the project.
     */
    public void getTriggers(String target, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers?projet_id=" + projectId;
        // target is appended as given, without encoding, so it must not hold characters such as
        // '&', '#' or spaces. For example, "a&b" would split into a target "a" and an extra
        // parameter "b".
        if (target != null) {
            urlDemande += "&target=" + target;
        }
        Log.d("DEBUG", "getTriggers -> "+urlDemande);

        // A null request body makes this a plain GET with no payload. The reply must parse as a
        // JSON object, or the error listener receives a ParseError.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, urlDemande, null, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getTriggers ERROR");
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


        };

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Posts the whole Beacon, converted by Gson, to the beacon collection of the project. The
     * server's JSON object reply goes to responseListener.
     */
    public void updateBeacon(Beacon beacon, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "balises?projet_id=" + projectId;

        Log.d("DEBUG", "updateBeacon -> "+urlDemande);

        try {
            // Gson converts the model to a string first, because JsonObjectRequest takes an
            // org.json JSONObject rather than a Java object.
            String jsonInString = new Gson().toJson(beacon);

            // Throws JSONException when the Gson output is not a JSON object. For example, a null
            // beacon serializes to "null", which this constructor rejects.
            JSONObject mJSONObject = new JSONObject(jsonInString);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, urlDemande, mJSONObject, responseListener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError(error, "udpateBeacon ERROR");
                        }
                    }
                    ) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            mRequestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            // In the JSONException case no request is queued and neither listener is called, so
            // the caller gets no signal beyond this stack trace.
            e.printStackTrace();
        }

    }


    /**
     * Same Gson-to-JSONObject POST pattern as updateBeacon, sent to the badge trigger collection.
     * A null badge ends in the catch block, and nothing is sent.
     */
    public void updateBadge(BadgageTrigger badge, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/badgages?projet_id=" + projectId;
        Log.d("DEBUG", "updateBadges -> "+urlDemande);

        try {
            String jsonInString = new Gson().toJson(badge);

            JSONObject mJSONObject = new JSONObject(jsonInString);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, urlDemande, mJSONObject, responseListener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError(error, "updateBadge ERROR");
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            mRequestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a DELETE for the portal configurations of one beacon. The anonymous subclass adds a
     * small body and accepts an empty reply.
     */
    public void removeConfigPortailsBeacon(String beaconUUID, final Response.Listener<JSONObject> responseListener) {
        // The beacon id is URL-encoded, so characters such as '/' or '?' in it cannot add path
        // segments or start the query string early.
        String urlDemande = TRIGGERING_API_URL + "balises/" + URLEncoder.encode(beaconUUID) + "/configs/portails?projet_id=" + projectId;

        Log.d("DEBUG", "removeConfigPortailsBeacon -> "+urlDemande);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "removeConfigPortailsBeacon ERROR");

                    }
                }) {


            // An empty response body is delivered as a null result
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The raw Response type lets both the success and the error branches be assigned
                // to one variable before returning.
                Response resp;
                try {
                    // The body is decoded with the charset named in the response headers, or UTF-8
                    // when none is given.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    // A zero-length body skips JSON parsing, so a reply with no content succeeds
                    // with null. A body like "{}" gives an empty JSONObject instead.
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    // parseCacheHeaders applies the server's cache headers to this reply, the same
                    // as the stock JsonObjectRequest does.
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Both decode and parse failures become a ParseError. It carries no
                    // networkResponse, so displayError returns without a toast and the failure
                    // passes silently.
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            // Replaces the request headers with only a Content-Type. If the base headers held
            // anything else, it is not sent.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {
                // The parent request was built with a null JSON body, so this override is what
                // gives the DELETE a payload. The text is plain ASCII, so its byte encoding is the
                // same in any default charset.
                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Same DELETE pattern as removeConfigPortailsBeacon, aimed at the beacon's sub-zone
     * configurations. The listener may receive null when the reply body is empty.
     */
    public void removeConfigSousZonesBeacon(String beaconUUID, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "balises/" + URLEncoder.encode(beaconUUID) + "/configs/sous-zones?projet_id=" + projectId;
        Log.d("DEBUG", "removeConfigSousZonesBeacon -> "+urlDemande);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "removeConfigSousZonesBeacon ERROR");

                    }
                }) {


            // Same empty-body handling as in the portal config removal: zero bytes succeed as
            // null, and invalid JSON becomes a ParseError with no toast.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {
                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Same DELETE pattern again, aimed at the beacon's badge configurations. The beacon id is
     * URL-encoded like the other config removal calls.
     */
    public void removeConfigBadgesBeacon(String beaconUUID, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "balises/" + URLEncoder.encode(beaconUUID) + "/configs/badges?projet_id=" + projectId;
        Log.d("DEBUG", "removeConfigBadgesBeacon -> "+urlDemande);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "removeConfigBadgesBeacon ERROR");

                    }
                }) {


            // Zero bytes give a null success. Invalid JSON or an unsupported charset gives a
            // ParseError that displayError ignores.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {
                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Posts a portal trigger as JSON, built with the same Gson round trip as updateBeacon. If it
     * cannot become a JSON object, nothing is sent and only a stack trace shows.
     */
    public void updatePortail(PortailTrigger portail, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/portails" + "?projet_id=" + projectId;
        Log.d("DEBUG", "updatePortail -> "+urlDemande);

        try {
            String jsonInString = new Gson().toJson(portail);

            JSONObject mJSONObject = new JSONObject(jsonInString);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, urlDemande, mJSONObject, responseListener, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError(error, "updatePortail ERROR");

                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


            };

            mRequestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a sub-zone trigger the same way as updatePortail. The reply must be a JSON object for
     * the listener to be called.
     */
    public void updateSousZone(SousZoneTrigger sousZone, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/sous-zones" + "?projet_id=" + projectId;
        Log.d("DEBUG", "updateSousZone -> "+urlDemande);

        try {
            String jsonInString = new Gson().toJson(sousZone);

            JSONObject mJSONObject = new JSONObject(jsonInString);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, urlDemande, mJSONObject, responseListener, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError(error, "updateSousZone ERROR");
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

            };

            mRequestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Swaps one beacon for another through a PUT: the old id goes in the path and the new beacon's
     * data goes in the body. The old id is URL-encoded, but the new beacon is sent as whatever
     * Gson produces.
     */
    public void replaceBeacon(String uuidOldBeacon, Beacon newBeacon, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "balises/" + URLEncoder.encode(uuidOldBeacon) + "/replace?projet_id=" + projectId;
        Log.d("DEBUG", "replaceBeacon -> "+urlDemande);

        try {
            String jsonInString = new Gson().toJson(newBeacon);

            JSONObject mJSONObject = new JSONObject(jsonInString);

            // This is the only PUT. Unlike the DELETE calls, it keeps the stock parser, so an
            // empty reply body is a ParseError, not a null success.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.PUT, urlDemande, mJSONObject, responseListener, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            displayError(error, "replaceBeacon ERROR");
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


            };

            mRequestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the badge triggers from the same path that updateBadge posts to, expecting a JSON
     * array.
     */
    public void getBadges(final Response.Listener<JSONArray> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/badgages?projet_id=" + projectId;
        Log.d("DEBUG", "getBadges -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getBadges ERROR");
                    }
                });
        mRequestQueue.add(jsArrayRequest);
    }

    /**
     * Reads the portal triggers from the path updatePortail posts to. deletePortail adds a trigger
     * id segment to this path.
     */
    public void getPortails(final Response.Listener<JSONArray> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/portails?projet_id=" + projectId;
        Log.d("DEBUG", "getPortails -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getPortails ERROR");
                    }
                });
        mRequestQueue.add(jsArrayRequest);
    }


    /**
     * Reads the sub-zone triggers as a JSON array using the same shape as getPortails.
     */
    public void getSousZones(final Response.Listener<JSONArray> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/sous-zones?projet_id=" + projectId;
        Log.d("DEBUG", "getSousZones -> "+urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getSousZones ERROR");
                    }
                });
        mRequestQueue.add(jsArrayRequest);
    }

    public void getZones(final Response.Listener<JSONArray> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "zones?projet_id=" + projectId;
        // Unlike its sibling calls, this one logs the URL at error level rather than debug, so it
        // still appears when debug output is filtered out.
        Log.e("DEBUG","getZones -> "+  urlDemande);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                urlDemande,
                responseListener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "getZones ERROR");
                    }
                });
        mRequestQueue.add(jsArrayRequest);
    }


    /**
     * Deletes one beacon of the project. The overrides match those of the config removal calls: a
     * small body, a single Content-Type header and null for an empty reply.
     */
    public void deleteBeacon(String uuid, final Response.Listener<JSONObject> responseListener) {
        // Here the uuid is inserted without URL encoding, unlike in the config removal and replace
        // calls. It must therefore hold no reserved characters such as '/', '?' or '&'.
        String urlDemande = TRIGGERING_API_URL + "balises/" + uuid + "?projet_id=" + projectId;
        Log.d("DEBUG", "deleteBeacon -> "+urlDemande);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "deleteBeacon ERROR");

                    }
                }) {


            // Turns an empty DELETE reply into a null success, so the listener must be ready for a
            // null JSONObject.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {

                // The same fixed payload as the other delete calls goes out with the DELETE,
                // whatever uuid is being removed.
                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


        };
        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Deletes one badge trigger by id from the badge collection. The id is inserted raw, as in
     * deleteBeacon.
     */
    public void deleteBadge(String uuid, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/badgages/" + uuid + "?projet_id=" + projectId;
        Log.d("DEBUG", "deleteBadge -> "+urlDemande);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "deleteBadge ERROR");
                    }
                }) {


            // Zero bytes succeed as null. Anything that is not a JSON object becomes a ParseError,
            // which displayError does not report.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {

                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


        };
        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Deletes one portal trigger by id. It uses the same request overrides as deleteBadge.
     */
    public void deletePortail(String uuid, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/portails/" + uuid + "?projet_id=" + projectId;
        Log.d("DEBUG", "deletePortail -> "+urlDemande);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "deletePortail ERROR");
                    }
                }) {

            // An empty reply gives the listener null. Invalid JSON is dropped silently, because
            // the ParseError has no networkResponse.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public byte[] getBody() {

                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


        };
        mRequestQueue.add(jsObjRequest);
    }


    /**
     * Deletes one sub-zone trigger by id. It has the same overrides as the other delete calls,
     * only declared in a different order, which has no effect.
     */
    public void deleteSousZone(String uuid, final Response.Listener<JSONObject> responseListener) {
        String urlDemande = TRIGGERING_API_URL + "triggers/sous-zones/" + uuid + "?projet_id=" + projectId;
        Log.d("DEBUG", "deleteSousZone -> "+urlDemande);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.DELETE, urlDemande, null, responseListener, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayError(error, "deleteSousZone ERROR");
                    }
                }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            // Zero bytes are delivered as a null success, like in the other delete calls.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response resp;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject json = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        json = new JSONObject(jsonString);

                    }
                    resp = Response.success(json,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    resp = Response.error(new ParseError(je));
                }

                return resp;
            }


            @Override
            public byte[] getBody() {

                String requestBody = "{\"del\":\"ok\"}";

                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };
        mRequestQueue.add(jsObjRequest);
    }


    /**
     * The shared error sink for every request. Its only visible effect is a short toast with the
     * operation title and the HTTP status code.
     */
    private void displayError(VolleyError error, String title) {
        // Timeouts, connection failures and ParseErrors come without a networkResponse, so they
        // return here and the user sees no message at all.
        if (error == null || error.networkResponse == null) {
            return;
        }
        error.printStackTrace();
        // The status code is shown as text. For example, a 404 reply to getZones shows "getZones
        // ERROR", two line breaks, then "Error Code : 404".
        String code = String.valueOf(error.networkResponse.statusCode);

        String body;
        //get response body and parse with appropriate encoding
        try {
            // The reply body is decoded as UTF-8 here, but only the status code is shown in the
            // toast.
            body = new String(error.networkResponse.data,"UTF-8");
            Toast.makeText(context, title + "\n\nError Code : " + code, Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java and Android, so this branch never runs in
            // practice. If it did, the toast would be skipped.
            return;
        }


    }


}
