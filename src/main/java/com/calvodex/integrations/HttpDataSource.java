/*
 * Sends one HTTP request described by an IntegrationContext and keeps the response body as a
 * string, leaving parsing into records to subclasses. initialize reads the "parameters", "headers"
 * and "default" groups into fields, and sendRequest builds a GET, PUT, DELETE or POST from them,
 * adds headers, runs it with a new HttpClient and stores the body in rawData. The record accessors
 * delegate to a RecordHolder that subclasses replace through setAllRecords. initialize must run
 * before sendRequest, because sendRequest calls equalsIgnoreCase on the method field, which is
 * null until set.
 */
package com.calvodex.integrations;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;

public abstract class HttpDataSource implements DataSource {

    private String url = null;

    private String method = null;

    private Map<String, String> parameters = null;

    private Map<String, String> headers = null;

    private Map<String, Object> body = null;

    /**
     * Starting empty means getRawDataAsString returns "" before any request, and the previous body
     * stays if a method name matches no branch.
     */
    private String rawData = "";

    private static final String QUESTION = "?";

    private static Logger logger = Logger.getLogger(HttpDataSource.class.getName());

    protected RecordHolder recordHolder = new RecordHolder();

    protected IntegrationContext context = null;

    public HttpDataSource(IntegrationContext context) {

        this.context = context;
    }

    public String getUrl() {

        return url;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public String getMethod() {

        return method;
    }

    public void setMethod(String method) {

        this.method = method;
    }

    public Map getParameters() {

        return parameters;
    }

    public void setParameters(Map parameters) {

        this.parameters = parameters;
    }

    public Map getHeaders() {

        return headers;
    }

    public void setHeaders(Map headers) {

        this.headers = headers;
    }

    public Map<String, Object> getBody() {

        return body;
    }

    public void setBody(Map<String, Object> body) {

        this.body = body;
    }

    @Override
    public void initialize() throws Exception {

        // A new holder on each initialize drops records parsed during a previous run.
        recordHolder = new RecordHolder();

        HashMap myParams = context.getParams("parameters");
        setParameters(myParams);

        HashMap myHeaders = context.getParams("headers");
        setHeaders(myHeaders);

        HashMap defaultMap = context.getParams("default");
        // The "default" group must be present, because get is called on it without a null check;
        // URL and method come only from it.
        String targetURL = (String)defaultMap.get("URL");
        String method = (String)defaultMap.get("method");
        
        setUrl(targetURL);
        setMethod(method);
    }

    @Override
    public String sendRequest() throws Exception {
        
        HttpMethod httpMethod = null;
        String url = getUrl();

        // Names match case-insensitively, so "Get" and "GET" both pick this branch; any other name
        // leaves httpMethod null, nothing is sent and the old rawData is returned.
        if (method.equalsIgnoreCase("get")) {
            httpMethod = new GetMethod(url);
            if (parameters != null && !parameters.isEmpty()) {
                GetMethod getRequest = (GetMethod)httpMethod;
                url = url + QUESTION;
                Iterator itr = parameters.keySet().iterator();
                // The query string is built apart from url, and only this string reaches the
                // request.
                String query = "";
                while (itr.hasNext()) {
                    String paramKey = itr.next().toString();
                    query += (URIUtil.encodeWithinQuery(paramKey) + "="
                            + URIUtil.encodeWithinQuery(parameters.get(paramKey)) + "&");
                }
                // encodeWithinQuery escapes each key and value, "=" and "&" included. For example,
                // {q: "a b"} becomes "q=a%20b&", with the trailing "&" kept.
                getRequest.setQueryString(query);
            }
        } else if (method.equalsIgnoreCase("put")) {

            httpMethod = new PutMethod(url);
            String formData = "";
            if (parameters != null && !parameters.isEmpty()) {
                Iterator itr = parameters.entrySet().iterator();
                while (itr.hasNext()) {
                    String paramKey = (String)((Map.Entry)itr.next()).getKey();
                    // The PUT body joins raw keys and values as k=v&, so {a:"1"} becomes "a=1&";
                    // pair order follows the map's iteration order.
                    formData += (paramKey + "=" + parameters.get(paramKey) + "&");
                }
            }
            ((PutMethod) httpMethod).setRequestEntity(new StringRequestEntity(formData));
        } else if (method.equalsIgnoreCase("delete")) {

            // Parameters are appended, each key and value escaped as for GET, before the
            // DeleteMethod is built from the url.
            if (parameters != null && !parameters.isEmpty()) {
                url = url + QUESTION;
                Iterator itr = parameters.keySet().iterator();
                while (itr.hasNext()) {
                    String paramKey = itr.next().toString();
                    url += (URIUtil.encodeWithinQuery(paramKey) + "="
                            + URIUtil.encodeWithinQuery(parameters.get(paramKey)) + "&");
                }
            }
            // The DeleteMethod is created only after url holds the full query, since its target is
            // fixed at construction.
            httpMethod = new DeleteMethod(url);
        } else if (method.equalsIgnoreCase("post")) {
            httpMethod = new PostMethod(url);
            PostMethod postRequest = (PostMethod)httpMethod;
            if (parameters != null && !parameters.isEmpty()) {
                Iterator itr = parameters.keySet().iterator();
                while (itr.hasNext()) {
                    Object paramKey = itr.next();
                    Object paramValue = parameters.get(paramKey);
                    // Each pair becomes a form parameter of the POST body; values must be non-null
                    // because toString is called on each.
                    postRequest.setParameter(paramKey.toString(), paramValue.toString());
                }
            }
        }

        if(httpMethod != null) {
            if(headers != null && !headers.isEmpty()) {
                Iterator itr = headers.keySet().iterator();
                while(itr.hasNext()) {
                    String headerKey = (String)itr.next();
                    // setRequestHeader replaces any earlier header of that name, so a header key
                    // appears once on the request.
                    httpMethod.setRequestHeader(headerKey, headers.get(headerKey));
                }
            }
            HttpClient httpclient = new HttpClient();
            logger.log(Level.FINE, "URI is::::::::::"+httpMethod.getURI());
            try {
                // The body is stored whatever the response status; if execution throws, the
                // exception propagates and rawData keeps its earlier value.
                httpclient.executeMethod(httpMethod);
                this.rawData = httpMethod.getResponseBodyAsString();
            } finally {
                // Releasing in finally returns the connection even when execution or reading the
                // body fails.
                httpMethod.releaseConnection();
            }
        }
        return rawData;
    }

    public int getTotalRecords() throws Exception {

        // Counts only what the holder contains, which is whatever a subclass has put there, so it
        // is zero until records are set.
        return recordHolder.getSize();
    }

    public boolean hasNext() {
        return recordHolder.hasNext();
    }

    public Record next() {
        return recordHolder.next();
    }

    public Record getRecord(int index) throws Exception {
        return recordHolder.getRecord(index);
    }

    @Override
    public String getRawDataAsString() throws Exception {

        // Returns the body from the last successful sendRequest, or "" if none has completed.
        return rawData.toString();
    }

    public InputStream getRawDataAsStream() throws Exception {

        // No stream is offered here; callers get null unless a subclass overrides this.
        return null;
    }

    public Object getValueForkey(String key) throws Exception {

        // override in child class to parse the response string format into key value object
        return null;
    }

    public RecordHolder getAllRecords() throws Exception{

        return recordHolder;
    }

    /**
     * Subclasses install parsed records here, replacing the holder created by initialize; hasNext,
     * next and getRecord then read from it.
     */
    protected void setAllRecords(RecordHolder recordHolder) throws Exception {

        this.recordHolder = recordHolder;
    }
}
