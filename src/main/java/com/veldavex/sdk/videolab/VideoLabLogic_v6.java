/*
 * Runs an offer-watching session against remote endpoints. It resolves user identifiers, loads a
 * list of offers and creates a session. It then counts the seconds the user spends on the current
 * offer and reports each finished offer with a fulfill request. init_async, fulfill_async,
 * refillList_async and resessionAfterWait each chain Communication requests, and their callbacks
 * write shared fields (uid, feed_url, session_key, vok, cm, seconds, offerList, currentOffer) that
 * later steps and the one-second counter read. Boolean flags gate the counter, and the click and
 * conversion times stored through ReadWriteProxy decide when a click request may go out.
 */
package com.veldavex.sdk.videolab;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import com.veldavex.sdk.server.url.ServerUrl;

/**
 * State is shared between the caller's thread, the worker threads started here and Timer threads.
 * offerSeconds is the one field updated atomically, by the counter task. setListener must come
 * first, because every method logs through videolabListener.
 */
public class VideoLabLogic_v6 implements VideoLabLogic
{
    // carries the app secret in its path, so it goes over the SDK's scheme (https by default)
    final String GET_DATA_URL = ServerUrl.SERVER_URL_SCHEME + "://offers.example/videolab/get_data_sdk/";
    /**
     * Callers append path segments to these endpoints in a fixed order, for example INDEX_URL +
     * uid/pubuid/trackURL/xPeriod. EMPTY_URL is requested only so that its callbacks can schedule
     * the wait before a new session.
     */
    final String INDEX_URL = "http://videos.example/ws/2/videolab/index/";
    final String GET_FEED_URL = "http://videos.example/ws/2/videolab/get_feed_url/";
    final String CREATE_URL = "http://videos.example/ws/2/videolab/create/";
    final String FULFILL_URL = "http://videos.example/ws/2/videolab/fulfill/";
    final String EMPTY_URL = "http://videos.example/ws/2/videolab/noop";

    /**
     * Keys under which datesFile keeps the last click and last conversion time, in the y#m#d#h#m#s
     * form built by now(). Reading back an empty string means the event has not happened.
     */
    final String LAST_CLICK = "last_click";
    final String LAST_CONVERSION = "last_conversion";

    /**
     * True while a chain is fetching offers or creating a session. The counter task skips counting
     * while it is set.
     */
    private boolean isFetchingOffer = false;
    private String clickDate;
    private String conversionDate;
    private int shortWait;
    private int longWait;
    private int shortIterationTimes;
    /**
     * Becomes null when the list runs empty, which stops the counter until refillList_async
     * installs a placeholder or getNextOffer picks a real offer.
     */
    private VL_Offer currentOffer;
    /**
     * Stays null until the first fillList. fillList always assigns it, either from parsed JSON or
     * from a single backfill offer.
     */
    private OfferList offerList = null;
    private Thread initThread;  private Thread fulfillThread;  private Thread fillListThread;  private Thread clickThread;
    /**
     * session_key and vok come from create and fulfill responses. feed_url is the offer-list URL
     * returned by the feed endpoint, and it is also the last path segment of the fulfill request.
     */
    private String session_key;  private String vok;  private String feed_url;
    private boolean isUserWatching;
    /**
     * Seconds watched on the current offer. click creates it, the counter increments it, and every
     * successful create or fulfill resets it to 0.
     */
    private AtomicInteger offerSeconds;
    private Timer timer;
    private TimerTask counter;
    /**
     * Session seconds already credited by the server, read from "c" in create and fulfill
     * responses. The counter subtracts it from cm to get the remaining time.
     */
    private int seconds = 0;
    /**
     * -1 until a create response supplies "cm". shouldSendClick and the end of init treat -1 as
     * meaning there is no session yet.
     */
    private int cm = 0;
    private AsyncResponse indexPage;  private AsyncResponse changeURL;  private AsyncResponse timerSync;  private AsyncResponse error;
    private AsyncResponse connProblem;  private AsyncResponse connBack;  private AsyncResponse conversion;  private AsyncResponse userAgent;
    private ReadWriteProxy datesFile;
    /**
     * Seconds to wait before starting a new session after a sorry or a "3" fulfill result. The "b"
     * field overrides it, and it is multiplied by 1000 when scheduled, so 300 becomes 300000 ms.
     */
    private int waitAfterSorry = 300;
    /**
     * Counts brokenURL calls up to maxFailedBeforeSorry. It is reset to 0 only after gotSorry's
     * delayed resession.
     */
    private int failedCount = 0;
    private int maxFailedBeforeSorry = 20;
    private Timer waitToResession;
    /**
     * Once set, every chained step guarded by !isError is skipped and the counter stops. create on
     * resume, the create step of resessionAfterWait and recreate clear it.
     */
    private boolean isError;
    private boolean isInitialized;
    private boolean isConnProblem;
    /**
     * Set by the fulfill callback on a conversion, so that the create step chained after fulfill
     * runs.
     */
    private Boolean reSession = false;
    /**
     * Set when a fulfill response starts with "3". It enables the EMPTY_URL step that schedules
     * resessionAfterWait.
     */
    private Boolean waitAndreSession = false;
    private String secretKey;
    private String appid;
    private String uid;
    private String pubuid;
    private String trackURL;
    private String xPeriod;
    private String clientType;
    private String versionNumber;
    /**
     * True only with the secret/appid constructor. It gates the get-data step that opens init.
     */
    private Boolean needGetData;

    private VideolabListener videolabListener;

    /**
     * The tos kept when the list runs empty, so the placeholder offer created after the refill
     * keeps the finished offer's duration.
     */
    private String last_tos = "";

    /**
     * Chooses which callback updateUI calls. getConnProblem has no branch there, so passing it
     * does nothing. newURL also does nothing unless the current offer has a non-empty clickURL.
     */
    public enum updateReason
    {
        newURL,
        dailyCap,
        connProblem,
        getConnProblem,
        connBack,
        error,
        fulfillErr,
        createErr,
        indexErr,
        getDataErr,
    }

    /**
     * The ordinals 0 to 6 match the integer codes this class passes to onOTVideolabFatalError. For
     * example, create failures use 4 and click failures use 5.
     */
    public enum FATAL_ERROR
    {
        general,
        getDataFailed,
        index,
        getFeed,
        create,
        click,
        fulfill
    }


    /**
     * Used when only the app secret and id are known. init must then fetch uid, pubuid, trackURL
     * and xPeriod before anything else.
     */
    public VideoLabLogic_v6(String secret, String appID, String adBrainPubUID,
                            AsyncResponse timerSyncCB, AsyncResponse userAgentStringCB,
                            int defShortWait, int defLongWait, int defShortIterationTimes,
                            int defWaitAfterSorry, String clientType, String mClientVersion)
    {
        this.timerSync = timerSyncCB;
        this.userAgent = userAgentStringCB;
        this.shortWait = defShortWait;
        this.longWait = defLongWait;
        this.shortIterationTimes = defShortIterationTimes;
        this.secretKey = secret;
        this.clientType = clientType;
        this.versionNumber = mClientVersion;
        this.pubuid = adBrainPubUID;
        this.appid = appID;

        // -1 marks that no session exists yet. shouldSendClick refuses clicks while cm is -1.
        cm = -1;
        waitAfterSorry = defWaitAfterSorry;
        failedCount = 0;
        maxFailedBeforeSorry = 20;
        isError = false;
        isInitialized = false;
        isConnProblem = false;
        needGetData = true;
    }

    /**
     * Used when the caller already has the identifiers. secretKey and appid stay empty, and
     * needGetData is false, so init skips the get-data request and starts at the index step.
     */
    public VideoLabLogic_v6(String userID, String adBrainPubUID, String indexURL,
                            String indexXPid, AsyncResponse timerSyncCB,
                            AsyncResponse userAgentStringCB, int defShortWait, int defLongWait,
                            int defShortIterationTimes, int defWaitAfterSorry, String clientType, String mClientVersion)
    {
        this.timerSync = timerSyncCB;
        this.userAgent = userAgentStringCB;
        this.shortWait = defShortWait;
        this.longWait = defLongWait;
        this.shortIterationTimes = defShortIterationTimes;
        this.uid = userID;
        this.pubuid = adBrainPubUID;
        this.trackURL = indexURL;
        this.xPeriod = indexXPid;
        this.clientType = clientType;
        this.versionNumber = mClientVersion;

        cm = -1;
        waitAfterSorry = defWaitAfterSorry;
        failedCount = 0;
        maxFailedBeforeSorry = 20;
        isError = false;
        isInitialized = false;
        isConnProblem = false;
        secretKey = "";
        appid = "";
        needGetData = false;
    }

    /**
     * Starts or restarts the per-second counter. offerSeconds is created only once, so a repeated
     * click keeps the seconds already counted for the current offer.
     */
    @Override
    public void click()
    {
        videolabListener.onOTVideolabLog("UI click");
        if (offerSeconds == null) {
            offerSeconds = new AtomicInteger(0);
        }

        videolabListener.onOTVideolabLog("calling watchCounter");
        watchCounter();
    }

    /**
     * offerList must already be set. On an empty list it clears currentOffer, keeps the finished
     * offer's tos and starts an asynchronous refill, so callers can see currentOffer as null right
     * after this returns.
     */
    private void getNextOffer()
    {
        videolabListener.onOTVideolabLog("getting next Offer, list size is: " + offerList.getSize());
        if (offerList.getSize() == 0)
        {
            if (currentOffer == null) {
                // With no previous offer, the placeholder installed after the refill uses a tos of
                // 1.
                this.last_tos = "1";
            } else {
                this.last_tos = currentOffer.tos;
            }
            currentOffer = null;
            videolabListener.onOTVideolabLog("offerList is empty, refilling");
            refillList_async();
        }
        else
        {
            currentOffer = offerList.getOffer();
            videolabListener.onOTVideolabLog("the currentOffer is: " + currentOffer.id + " " + currentOffer.title);
        }
    }

    /**
     * Stores the UI callbacks that updateUI and the chains use, so it must run before any request
     * completes. The first call starts init. Later calls, such as after a pause, resume the
     * existing session instead.
     */
    @Override
    public void create(AsyncResponse newURLCB, AsyncResponse indexPageCB, AsyncResponse errCB,
                       AsyncResponse connProblemCB, AsyncResponse connBackCB,
                       AsyncResponse convCB, ReadWriteProxy readWriteDatesCB)
    {
        isFetchingOffer = true;
        this.changeURL = newURLCB;
        this.error = errCB;
        this.connProblem = connProblemCB;
        this.connBack = connBackCB;
        this.conversion = convCB;
        this.indexPage = indexPageCB;
        this.datesFile = readWriteDatesCB;

        videolabListener.onOTVideolabLog("create function");

        if (!isInitialized)
        {
            videolabListener.onOTVideolabLog("initializing");
            init_async();
        }
        else
        {
            videolabListener.onOTVideolabLog("create was called as a result of onPause/ out of focus");
            // Clearing isError lets the counter and the guarded chain steps run again after a
            // resume.
            isError = false;
            if (currentOffer == null)
            {
                videolabListener.onOTVideolabLog("currentOffer is null, getting next one");
                getNextOffer();
                updateUI(updateReason.newURL, "");
            }

            videolabListener.onOTVideolabLog("calling sendClick");
            // sendClick checks the stored click and conversion dates. It either sends now or
            // retries once after two minutes.
            sendClick();
            isFetchingOffer = false;
        }
    }

    @Override
    public void setListener(VideolabListener listener)
    {
        videolabListener = listener;
        videolabListener.onOTVideolabLog("listener set");
    }

    /**
     * unvisible cancels the timer, which also drops the scheduled counter task, so counting
     * resumes only after click schedules a new one. visible only recreates the timer. demi pauses
     * counting but leaves the task scheduled.
     */
    @Override
    public void UIChanged(VideoLabLogic.UIVisibility visible)
    {
        if (visible == VideoLabLogic.UIVisibility.unvisible)
        {
            setVisibility(false);
            cancelTimer();
        }
        if (visible == VideoLabLogic.UIVisibility.visible)
        {
            setVisibility(true);
            initTimer();
        }
        if (visible == VideoLabLogic.UIVisibility.demi)
        {
            setVisibility(false);
        }
    }

    /**
     * Interrupts the worker threads and cancels only the resession timer. The per-second timer is
     * left to UIChanged, and the one-shot click and sorry timers are left as they are.
     */
    @Override
    public void closing()
    {
        videolabListener.onOTVideolabLog("the UI is closing");
        try {
            if (initThread != null) {
                videolabListener.onOTVideolabLog("the init thread is going to be interrupted");
                initThread.interrupt();
            }
            if (fulfillThread != null) {
                videolabListener.onOTVideolabLog("the fulfill thread is going to be interrupted");
                fulfillThread.interrupt();
            }
            if (fillListThread != null) {
                videolabListener.onOTVideolabLog("the fill list thread is going to be interrupted");
                fillListThread.interrupt();
            }
            if (clickThread != null) {
                videolabListener.onOTVideolabLog("the click thread is going to be interrupted");
                clickThread.interrupt();
            }
            if (waitToResession != null) {
                videolabListener.onOTVideolabLog("the wait to resession timer is going to be interruped");
                waitToResession.cancel();
                waitToResession = null;
            }
        } catch (Exception e) {
            videolabListener.onOTVideolabLog("catch exception in closing function: " + e.toString());
        }
    }

    /**
     * Schedules one repeating task on the shared timer. Each tick adds a second while the user
     * watches, sends the remaining session time to timerSync and starts fulfill when the offer or
     * the session is complete.
     */
    private void watchCounter()
    {
        videolabListener.onOTVideolabLog("initialize counter");
        // one counter at a time: a second click replaces the first instead of counting twice
        if (counter != null) counter.cancel();
        // A timer cancelled by UIChanged cannot accept tasks, so initTimer must supply a live one
        // before schedule.
        initTimer();
        timer.schedule(counter = new TimerTask()
        {
            @Override
            public void run()
            {

                // Counting needs every gate open. While any flag blocks it, offerSeconds keeps its
                // value and only a log line is written.
                if (isUserWatching && !isFetchingOffer && !isError && !isConnProblem && currentOffer != null)
                {
                    offerSeconds.addAndGet(1);
                    videolabListener.onOTVideolabLog("added 1 to watched seconds");
                    // Remaining seconds are cm − seconds minus the watched part of this offer,
                    // capped at tos. For example, cm 300, seconds 60, tos 45 and offerSeconds 10
                    // give 230. Once offerSeconds reaches 45 or more, the result is 195.
                    int sec = cm - seconds;
                    // tos must parse as an integer. An exception thrown inside this task would end
                    // the Timer's thread and every task on it.
                    if (offerSeconds.get() >= Integer.valueOf(currentOffer.tos))
                    {
                        sec -= Integer.valueOf(currentOffer.tos);
                    }
                    else sec -= offerSeconds.get();
                    if (sec < 0) sec = 0;
                    timerSync.processFinish(String.valueOf(sec));
                    // fulfill once the offer's time is watched or the session total is reached
                    if (offerSeconds.get() >= Integer.parseInt(currentOffer.tos)+1 ||
                            cm == (seconds + offerSeconds.get()))
                    {
                        // With tos 45, the 46th counted second triggers. With cm 300 and seconds
                        // 280, offerSeconds 20 also triggers. fulfill_async sets isFetchingOffer,
                        // so the following ticks do not count until it clears.
                        videolabListener.onOTVideolabLog("calling fulfill");
                        fulfill_async();
                    }
                }
                else
                {
                    videolabListener.onOTVideolabLog("timer not counting, vars are: "
                            + isUserWatching + " "
                            + isFetchingOffer + " "
                            + isError + " "
                            + isConnProblem + " "
                            + currentOffer);
                }

            }
        }, 1, 1000);
    }

    /**
     * Runs the whole first-time flow on initThread: get data, index, feed URL, offer list, create,
     * then click. At the end it marks the instance initialized and reports whether a session was
     * created.
     */
    private void init_async()
    {
        videolabListener.onOTVideolabLog("starting init function");
        // Keeps the counter from counting while the offer list and session are still being set up.
        isFetchingOffer = true;

        initThread = new Thread(new Runnable()
        {
            public void run()
            {
                // The empty Communication only heads the chain, so each real request goes through
                // ExecuteNext with its own run condition. Java evaluates each ExecuteNext's
                // arguments, including URLs built from uid or feed_url and the !isError flag, only
                // after the previous ExecuteNext call has returned.
                new Communication("", null, null).ExecuteNext(new Communication(GET_DATA_URL + appid + "/" + secretKey + "/" + pubuid,
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                setConnProblem(false);
                                videolabListener.onOTVideolabLog("getData results are: " + output);

                                // A response that is not wrapped in braces reports getDataErr and
                                // sets isError, which skips every later step guarded by !isError.
                                if (!checkGetDataResult(output))
                                    return;

                                // Values are taken by position, not by key. For
                                // {"k1":"u1","k2":"p1","k3":"t1","k4":"x1"}, the split gives
                                // pieces whose text before the next quote is u1, p1, t1 and x1 for
                                // indexes 1 to 4. The response must keep this order and hold at
                                // least four string values.
                                String[] results = output.split("\":\"");

                                uid = results[1].split("\"")[0];
                                pubuid = results[2].split("\"")[0];
                                trackURL = results[3].split("\"")[0];
                                xPeriod = results[4].split("\"")[0];

                                // Passes the fully built index URL to the indexPage callback.
                                indexPage.processFinish(INDEX_URL + uid + "/" + pubuid + "/" + trackURL + "/" + xPeriod);
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                // Code 1 matches FATAL_ERROR.getDataFailed.
                                videolabListener.onOTVideolabFatalError(1, "get data call failed" + output);
                                setConnProblem(true);
                            }
                        }, "", shortWait, longWait, shortIterationTimes, videolabListener), needGetData)
                        .ExecuteNext(new Communication(INDEX_URL + uid + "/" + pubuid + "/" + trackURL + "/" + xPeriod,
                                new AsyncResponse() {
                                    public void processFinish(String output) {
                                        setConnProblem(false);
                                        // Logs at most the first 30 characters of the response,
                                        // and fewer when it is shorter.
                                        int print_length = 30;
                                        if (output.length() < 30) print_length = output.length();
                                        videolabListener.onOTVideolabLog("index response arrived: " + output.substring(0, print_length));

                                        // checkIndexResult reports indexErr but does not set
                                        // isError, so the guarded steps after it still run.
                                        if (!checkIndexResult(output)) return;

                                        try
                                        {
                                            // trackURL arrives URL-encoded from get data, and the
                                            // click step requests it decoded. A decoding failure
                                            // sets isError through invokeErr.
                                            trackURL = URLDecoder.decode(trackURL, "UTF-8");
                                            videolabListener.onOTVideolabLog("the decoded trackURL is:" + trackURL);
                                        } catch (UnsupportedEncodingException e) {
                                            videolabListener.onOTVideolabLog("failed on encoding trackURL");
                                            invokeErr("url encoding failed " + trackURL);
                                        }
                        }
                                }, new AsyncResponse() {
                            public void processFinish(String output) {
                                videolabListener.onOTVideolabFatalError(2, "index failed");
                                setConnProblem(true);
                            }
                        }, "", shortWait, longWait, shortIterationTimes, videolabListener), !isError)
                        .ExecuteNext(new Communication(GET_FEED_URL + uid,
                                new AsyncResponse()
                                {
                                    // Only a response that parses as a URL is stored as feed_url.
                                    // Otherwise invokeErr sets isError and the list, create and
                                    // click steps are skipped.
                                    public void processFinish(String output)
                                    {
                                        setConnProblem(false);
                                        videolabListener.onOTVideolabLog("the getFeed respone is: " + output);

                                        try
                                        {
                                            // The URL object is built only to test that the text
                                            // parses. MalformedURLException is the signal used
                                            // here.
                                            new URL(output);
                                        }
                                        catch (MalformedURLException e)
                                        {
                                            invokeErr("get feed result: " + output);
                                            return;
                                        }
                                        feed_url = output;
                                    }
                                },
                                new AsyncResponse()
                                {
                                    public void processFinish(String output)
                                    {
                                        videolabListener.onOTVideolabFatalError(3, "getFeed failed" + output);
                                        setConnProblem(true);
                                    }
                                }, "", shortWait, longWait, shortIterationTimes, videolabListener), !isError)
                        .ExecuteNext(new Communication(feed_url, new AsyncResponse()
                                {
                                    // Parses the list, takes its first offer as currentOffer and
                                    // reopens counting.
                                    public void processFinish(String output)
                                    {
                                        videolabListener.onOTVideolabLog("response of getOfferList is: " + output);
                                        fillList(output);
                                        getNextOffer();

                                        isFetchingOffer = false;
                                    }
                                },
                                new AsyncResponse() {
                                    // On failure, fillList("") installs the single backfill offer,
                                    // so offerList is never left empty by this step.
                                    public void processFinish(String output) {
                                        videolabListener.onOTVideolabFatalError(0, "getOfferList failed");
                                        fillList("");
                                    }
                                }, "", shortWait, longWait, 1, true, false, videolabListener), !isError)
                        .ExecuteNext(new Communication(CREATE_URL + uid + "/" + pubuid + "/" + clientType + "/" + versionNumber, new AsyncResponse() {
                                    // Reads the session fields from the create response, whose
                                    // body carries the current offer from encodedOffer. "b", "ua"
                                    // and "fc" are optional and override waitAfterSorry, the user
                                    // agent and maxFailedBeforeSorry.
                                    public void processFinish(String output) {
                                        setConnProblem(false);
                                        videolabListener.onOTVideolabLog("post create response is: " + output);

                                        if (!checkCreateResult(output)) return;

                                        try
                                        {
                                            JSONObject jsonObj = new JSONObject(output);
                                            session_key = jsonObj.getString("sk");
                                            cm = jsonObj.getInt("cm");
                                            vok = jsonObj.getString("vok");
                                            seconds = jsonObj.getInt("c");
                                            System.out.println("---------------------------------------------------");
                                            if (jsonObj.has("b")) waitAfterSorry = jsonObj.getInt("b");
                                            if (jsonObj.has("ua")) userAgent.processFinish(jsonObj.getString("ua"));
                                            if (jsonObj.has("fc")) maxFailedBeforeSorry = jsonObj.getInt("fc");
                                            // An empty session key signals the daily cap. The UI
                                            // is told and isError is set, so the click step is
                                            // skipped and offerSeconds is not reset.
                                            if (session_key.equals(""))
                                            {
                                                updateUI(updateReason.dailyCap, "");
                                                isError = true;
                                                return;
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            videolabListener.onOTVideolabLog("create json problem");
                                            // Passing an empty string makes checkCreateResult
                                            // report createErr and set isError for a JSON parse
                                            // failure.
                                            checkCreateResult("");
                                            return;
                                        }
                                        offerSeconds.set(0);
                                        videolabListener.onOTVideolabLog("end of POST create");
                                    }
                                },
                                new AsyncResponse() {
                                    public void processFinish(String output) {
                                        videolabListener.onOTVideolabFatalError(4, "create failed");
                                        setConnProblem(true);
                                    }
                                }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener), !isError)
                        .ExecuteNext(new Communication(trackURL,
                                new AsyncResponse() {
                                    // This step runs only when shouldSendClick approves. That
                                    // check is evaluated after the create step returns, so cm and
                                    // seconds are those of the new session when create has already
                                    // answered.
                                    public void processFinish(String output) {
                                        setConnProblem(false);
                                        videolabListener.onOTVideolabLog("click sent succeed: " + output);
                                        // editing last click date
                                        datesFile.write(LAST_CLICK, now());
                                    }
                                },
                                new AsyncResponse() {
                                    public void processFinish(String output) {
                                        videolabListener.onOTVideolabFatalError(5, "click failed");
                                        setConnProblem(true);
                                    }
                                }, "", shortWait, longWait, shortIterationTimes, videolabListener), shouldSendClick() && !isError);

                // newURL reaches the UI only if an offer with a click URL was selected.
                updateUI(updateReason.newURL, "");
                if (cm == -1) videolabListener.onOTVideolabSessionCreateFail();  // no session was created
                else videolabListener.onOTVideolabSessionCreateSuccess(progress());
                // Set even when steps failed, so any later create call takes the resume path
                // instead of running init again.
                isInitialized = true;
                videolabListener.onOTVideolabLog("end of init");
                isFetchingOffer = false;
            }
        });
        initThread.start();
    }

    /**
     * Selects the next offer before requesting, so the fulfill body built by encodedOffer
     * describes the offer that follows the one just watched.
     */
    private void fulfill_async()
    {
        isFetchingOffer = true;
        // update current offer
        videolabListener.onOTVideolabLog("inside  fulfill, get next offer");
        getNextOffer();
        // An empty list leaves currentOffer null, so the counter idles until refillList_async
        // installs the placeholder.
        if (currentOffer == null)
        {
            isFetchingOffer = false;
            videolabListener.onOTVideolabLog("the list is empty, out of fulfill, refilling");
            return;
        }

        videolabListener.onOTVideolabLog("the Offer being sent in body is: " + currentOffer.id + " " + currentOffer.title);

        fulfillThread = new Thread(new Runnable()
        {
            public void run()
            {
                // The fulfill request runs at once on fulfillThread. The create step runs only
                // when reSession is set, and the wait step only when waitAndreSession is set. Both
                // conditions are evaluated after the previous call returns.
                new Communication(FULFILL_URL + uid + "/" + session_key + "/" + vok + "/" + feed_url,
                        new AsyncResponse() {
                            public void processFinish(String output) {
                                setConnProblem(false);
                                videolabListener.onOTVideolabLog("fulfill response arrived: " + output);

                                // A "3" prefix skips parsing and arms waitAndreSession, so the
                                // EMPTY_URL step schedules resessionAfterWait.
                                if (output.startsWith("3"))
                                {
                                    videolabListener.onOTVideolabFatalError(6, "fulfill returned 3, resession");
                                    waitAndreSession = true;
                                    return;
                                }

                                // A response not wrapped in braces reports fulfillErr and sets
                                // isError.
                                if (!checkFulfillResult(output)) return;

                                int fr;
                                try
                                {
                                    JSONObject jsonObj = new JSONObject(output);
                                    fr = jsonObj.getInt("fr");
                                    vok = jsonObj.getString("vok");
                                    seconds = jsonObj.getInt("c");
                                    if (jsonObj.has("b")) {
                                        waitAfterSorry = jsonObj.getInt("b");
                                    }
                                }
                                catch (JSONException e)
                                {
                                    // A JSON parse failure here is reported through the createErr
                                    // path, and isError is set.
                                    checkCreateResult("");
                                    return;
                                }
                                // if FR == 1 then refill the list
                                if (fr == 1)
                                {
                                    // Emptying the list makes the next getNextOffer start a
                                    // refill.
                                    offerList.empty();
                                    videolabListener.onOTVideolabLog("server asked to refill list");
                                }

                                // an empty VOK means a conversion
                                if (vok.equals(""))
                                {
                                    // After a conversion, the stored date makes twoMinPassed
                                    // refuse clicks for 120 seconds. reSession lets the chained
                                    // create step open a new session.
                                    conversion.processFinish("conversion");
                                    videolabListener.onOTVideolabLog("a conversion was made, updating last date");
                                    datesFile.write(LAST_CONVERSION, now());
                                    videolabListener.onOTVideolabSessionCompleted();
                                    reSession = true;
                                }

                                // Restarts the count for the next offer and reports progress as a
                                // percentage of cm.
                                offerSeconds.set(0);
                                videolabListener.onOTVideolabFulfill(progress());
                            }
                        }, new AsyncResponse()
                {
                    public void processFinish(String output)
                    {
                        videolabListener.onOTVideolabFatalError(6, "fulfill failed " + output);
                        setConnProblem(true);
                    }
                }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener).execute()
                        .ExecuteNext(new Communication(CREATE_URL + uid + "/" + pubuid + "/"
                                + clientType + "/" + versionNumber,
                                new AsyncResponse() {
                                    // Opens a new session after a conversion and then tries to
                                    // send a click for it.
                                    public void processFinish(String output) {
                                        setConnProblem(false);
                                        videolabListener.onOTVideolabLog("post create response is: " + output);

                                        if (!checkCreateResult(output)) return;

                                        try
                                        {
                                            JSONObject jsonObj = new JSONObject(output);
                                            session_key = jsonObj.getString("sk");
                                            cm = jsonObj.getInt("cm");
                                            vok = jsonObj.getString("vok");
                                            seconds = jsonObj.getInt("c");
                                            if (jsonObj.has("b")) {
                                                waitAfterSorry = jsonObj.getInt("b");
                                            }
                                            if (jsonObj.has("ua")) {
                                                userAgent.processFinish(jsonObj.getString("ua"));
                                            }
                                            if (jsonObj.has("fc")) {
                                                maxFailedBeforeSorry = jsonObj.getInt("fc");
                                            }
                                            // As in init, an empty session key means the daily
                                            // cap. isError stops further counting.
                                            if (session_key.equals(""))
                                            {
                                                updateUI(updateReason.dailyCap, "");
                                                isError = true;
                                                return;
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            checkCreateResult("");
                                            return;
                                        }
                                        offerSeconds.set(0);
                                        videolabListener.onOTVideolabSessionCreateSuccess(progress());
                                        videolabListener.onOTVideolabLog("calling sendClick");
                                        sendClick();
                                    }
                                },
                                new AsyncResponse() {
                                    public void processFinish(String output) {
                                        videolabListener.onOTVideolabFatalError(4, "create at resession failed" + output);
                                        videolabListener.onOTVideolabSessionCreateFail();
                                        setConnProblem(true);
                                    }
                                }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener), reSession && !isError)
                        .ExecuteNext(new Communication(EMPTY_URL,
                                new AsyncResponse() {
                                    // Either callback pauses everything with isError, then starts
                                    // a fresh session after waitAfterSorry seconds. Each call
                                    // schedules another task on the single reused waitToResession
                                    // timer.
                                    public void processFinish(String output) {
                                        videolabListener.onOTVideolabLog("execution");
                                        isError = true;
                                        if (waitToResession == null) {
                                            waitToResession = new Timer();
                                        }
                                        waitToResession.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                videolabListener.onOTVideolabLog("calling after 5 min waiting (ressesion)");
                                                resessionAfterWait();
                                            }
                                        }, waitAfterSorry * 1000);
                                    }
                                },
                                new AsyncResponse() {
                                    // The failure path acts only while waitAndreSession is still
                                    // set, and it clears that flag before scheduling.
                                    public void processFinish(String output) {
                                        if (waitAndreSession) {
                                            waitAndreSession = false;

                                            videolabListener.onOTVideolabLog("execution failed");
                                            isError = true;
                                            if (waitToResession == null) {
                                                waitToResession = new Timer();
                                            }
                                            waitToResession.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    videolabListener.onOTVideolabLog("calling after 5 min waiting (ressesion)");
                                                    resessionAfterWait();
                                                }
                                            }, waitAfterSorry * 1000);
                                        }
                                    }
                                }, "", shortWait, longWait, 1, true, false, videolabListener), waitAndreSession && !isError);

                // While waitAndreSession is set, isFetchingOffer stays true and the UI keeps its
                // URL until the delayed resession runs. Otherwise reSession is cleared, so the
                // next fulfill skips create.
                if (!waitAndreSession)
                {
                    reSession = false;
                    updateUI(updateReason.newURL, "");
                    isFetchingOffer = false;
                }
                videolabListener.onOTVideolabLog("end of fulfill");
            }
        });
        fulfillThread.start();
    }

    /**
     * Fetches a new feed URL and offer list on fillListThread, then installs a placeholder offer
     * so that counting can resume.
     */
    private void refillList_async()
    {
        isFetchingOffer = true;
        videolabListener.onOTVideolabLog("start refillList function");
        fillListThread = new Thread(new Runnable()
        {
            public void run()
            {
                new Communication(GET_FEED_URL + uid,
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                videolabListener.onOTVideolabLog("getFeed in refill response is: " + output);

                                // A response containing "CODE" is treated as an error before any
                                // URL check.
                                if (output.contains("CODE"))
                                {
                                    invokeErr("get feed res: " + output);
                                    return;
                                }

                                // feed_url is stored before the URL check. On a malformed value,
                                // invokeErr sets isError, which skips the list step if this
                                // callback ran before ExecuteNext's arguments were evaluated.
                                feed_url = output;
                                setConnProblem(false);
                                try
                                {
                                    new URL(output);
                                } catch (MalformedURLException e)
                                {
                                    invokeErr("get feed res: " + output);
                                    return;
                                }
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                videolabListener.onOTVideolabFatalError(1, "getFeed in refill failed " + output);
                                setConnProblem(true);
                            }
                        }, "", shortWait, longWait, shortIterationTimes, videolabListener).execute()
                        .ExecuteNext(new Communication(feed_url, new AsyncResponse()
                                    {
                                        public void processFinish(String output)
                                        {
                                            videolabListener.onOTVideolabLog("response of getOfferList in refill is: "+output);
                                            fillList(output);
                                            // The placeholder carries the finished offer's tos
                                            // while offerSeconds keeps its count. The counter's
                                            // next tick therefore meets the fulfill condition
                                            // again, and fulfill_async takes a real offer from the
                                            // new list.
                                            currentOffer = new VL_Offer();
                                            currentOffer.tos = last_tos;
                                        }
                                    },
                                    new AsyncResponse()
                                    {
                                        public void processFinish(String output)
                                        {
                                            videolabListener.onOTVideolabFatalError(0, "getOfferList in refill failed" + output);
                                            fillList("");
                                        }
                                    }, "", shortWait, longWait, 1, true, false, videolabListener), !isError);
                // Cleared once the chain has returned, whatever its callbacks did.
                isFetchingOffer = false;
            }
        });

        fillListThread.start();
    }

    /**
     * The counter reads isUserWatching on every tick, so this only pauses or resumes counting.
     */
    private void setVisibility(Boolean visible)
    {
        videolabListener.onOTVideolabLog("setting visibility " + visible);
        // if view is visible turn it on, else off
        isUserWatching = visible;
    }

    /**
     * Reuses a live timer. The counter task is scheduled separately by watchCounter.
     */
    private void initTimer()
    {
        videolabListener.onOTVideolabLog("initializing timer");
        if (timer == null)
        {
            timer = new Timer();
        }
        else
        {
            videolabListener.onOTVideolabLog("the timer was not null. nothing was done");
        }
    }

    /**
     * Cancelling discards every task on the timer, including the counter. The field is set to null
     * so that initTimer builds a new timer, because a cancelled Timer rejects new tasks.
     */
    private void cancelTimer()
    {
        videolabListener.onOTVideolabLog("canceling timer");
        if (timer != null)
        {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * A refused click is retried exactly once after 120000 ms, which is two minutes. If it is
     * still refused then, nothing here tries again.
     */
    private void sendClick()
    {
        videolabListener.onOTVideolabLog("checking if the click can be sent now");
        // check should send click
        if (shouldSendClick())
        {
            videolabListener.onOTVideolabLog("the click can be sent now");
            _sendClick_async();
        }
        else
        {
            videolabListener.onOTVideolabLog("click will may be sent in 2 minutes");
            // set a timer for 2 minutes and try to send click again

            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    videolabListener.onOTVideolabLog("checking if the click can be sent now");
                    if (shouldSendClick())
                    {
                        videolabListener.onOTVideolabLog("after 2 minutes sending click");
                        _sendClick_async();
                    }
                    else
                    {
                        videolabListener.onOTVideolabLog("click still can not be sent");
                    }
                }
            }, 120000);
        }
    }

    /**
     * Decides whether at least 120 seconds have passed since the stored conversion. It compares
     * times of day on the same date, handles the next date across midnight, and treats any other
     * date as long past.
     */
    private Boolean twoMinPassed()
    {
        videolabListener.onOTVideolabLog("inside twoMinPassed");
        conversionDate = datesFile.read(LAST_CONVERSION);
        // With no stored conversion, there is nothing to wait for.
        if (conversionDate.equals("")) {
            return true;
        }

        // Fields are year, zero-based month, day, hour, minute and second, as written by now().
        String[] splitConversionDay = conversionDate.split("#");
        // y,m,d,h,m,s
        String[] splitNow = now().split("#");
        // Seconds since midnight. For example, 10:00:00 gives 36000.
        int conversionSeconds = 3600*Integer.parseInt(splitConversionDay[3]) + 60*Integer.parseInt(splitConversionDay[4]) + Integer.parseInt(splitConversionDay[5]);
        int nowSeconds = 3600*Integer.parseInt(splitNow[3]) + 60*Integer.parseInt(splitNow[4]) + Integer.parseInt(splitNow[5]);

        videolabListener.onOTVideolabLog("the nowSeconds: " + nowSeconds + " the conversionSeconds: " + conversionSeconds);

        // case it is today:
        if (splitConversionDay[2].equals(splitNow[2]) && splitConversionDay[0].equals(splitNow[0])
                && splitConversionDay[1].equals(splitNow[1])) {
            // Conversion at 36000 and now at 36090 gives 36090 − 120 = 35970, which is below
            // 36000, so false. At 36120 or later, the result is true.
            if (nowSeconds - 120 >= conversionSeconds) {
                return true;
            } else {
                return false;
            }

        }
        else
        {
            videolabListener.onOTVideolabLog("not the same day");
        }
        // case it is tomorrow
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, as in now(), so the stored month passes through
        // unchanged. add rolls the date over month and year ends.
        c.set(Integer.valueOf(splitConversionDay[0]), Integer.valueOf(splitConversionDay[1]), Integer.valueOf(splitConversionDay[2]));
        c.add(Calendar.DATE, 1);  // number of days to add
        // On the next date, fewer than 120 seconds since the conversion returns false. For
        // example, a conversion at 86370 (23:59:30) and now at 40 give 40 + 86400 − 120 = 86320,
        // which is below 86370.
        if (splitNow[2].equals(String.valueOf(c.get(Calendar.DATE))) && splitNow[1].equals(String.valueOf(c.get(Calendar.MONTH)))
                && splitNow[0].equals(String.valueOf(c.get(Calendar.YEAR)))
                && nowSeconds + 24 * 3600 - 120 < conversionSeconds) {
            return false;
        }

        // Any other earlier date is more than a day back, so at least two minutes have passed.
        return true;
    }

    /**
     * Builds the timestamp stored under LAST_CLICK and LAST_CONVERSION. Fields are not padded, so
     * 9:05:07 ends in 9#5#7, and the month is zero-based.
     */
    private String now()
    {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "#" + c.get(Calendar.MONTH) + "#" + c.get(Calendar.DATE) + "#" + c.get(Calendar.HOUR_OF_DAY) + "#" + c.get(Calendar.MINUTE) + "#" + c.get(Calendar.SECOND);
    }

    /**
     * The checks assume datesFile.read returns an empty string, not null, when nothing is stored.
     */
    private Boolean shouldSendClick()
    {
        videolabListener.onOTVideolabLog("checking if click is possible");
        if (cm == -1) {  videolabListener.onOTVideolabLog("cm is not initialized yet");  return false;}

        // get last date, params are: date of click, day of the conversion
        clickDate = datesFile.read(LAST_CLICK);
        conversionDate = datesFile.read(LAST_CONVERSION);

        videolabListener.onOTVideolabLog("last dates are: " + clickDate + " " + conversionDate);

        // special case: a conversion was recorded without any click
        if (clickDate.equals("") && !conversionDate.equals(""))
        {
            videolabListener.onOTVideolabLog("conversion without click, false");
            videolabListener.onOTVideolabFatalError(0, "a conversion was made with no click");
            return false;
        }

        // Fewer than 121 session seconds left means no click. For example, cm 300 and seconds 200
        // leave 100, so false.
        if (cm - seconds <= 120)
        {
            videolabListener.onOTVideolabLog("less than 2 min to conversion, false");
            return false;
        }
        else if (!clickDate.equals("") && !conversionDate.equals(""))
        {
            videolabListener.onOTVideolabLog("calling twoMinPassed function");
            return (twoMinPassed());
        }
        else
        {
            // This branch covers both no stored dates and a stored click with no conversion.
            videolabListener.onOTVideolabLog("first click ever, true");
            return true;
        }
    }

    /**
     * Requests trackURL once on clickThread and stores the click time only on success.
     */
    private void _sendClick_async()
    {
        videolabListener.onOTVideolabLog("sending click request");
        clickThread = new Thread(new Runnable()
        {
            public void run()
            {
                new Communication(trackURL, new AsyncResponse()
                {
                    public void processFinish(String output)
                    {
                        setConnProblem(false);
                        videolabListener.onOTVideolabLog("result of click arrived: " + output);
                        // editing last click date
                        videolabListener.onOTVideolabLog("editing last click date");
                        datesFile.write(LAST_CLICK, now());
                    }
                },
                new AsyncResponse()
                {
                    public void processFinish(String output)
                    {
                        videolabListener.onOTVideolabFatalError(5, "click failed");
                        setConnProblem(true);
                    }
                }, "", shortWait, longWait, shortIterationTimes, videolabListener).execute();
            }
        });
        clickThread.start();
    }

    /**
     * Runs on the calling thread, which is a timer thread in all shown callers. It fetches a new
     * feed and offer list, then creates a session. Only a successful create clears isError and
     * waitAndreSession.
     */
    private void resessionAfterWait()
    {
        isFetchingOffer = true;

        new Communication(GET_FEED_URL + uid,
                new AsyncResponse() {
                    public void processFinish(String output) {
                        setConnProblem(false);
                        videolabListener.onOTVideolabLog("the getFeed respone is: " + output);

                        try {
                            new URL(output);
                        } catch (MalformedURLException e) {
                            invokeErr("get feed result: " + output);
                            return;
                        }
                        feed_url = output;
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        videolabListener.onOTVideolabFatalError(3, "getFeed failed" + output);
                        setConnProblem(true);
                    }
                }, "", shortWait, longWait, shortIterationTimes, videolabListener).execute()
                .ExecuteNext(new Communication(feed_url, new AsyncResponse()
                {
                    public void processFinish(String output) {
                        videolabListener.onOTVideolabLog("response of getOfferList is: "+output);
                        fillList(output);
                        getNextOffer();

                        isFetchingOffer = false;
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        videolabListener.onOTVideolabFatalError(0, "getOfferList failed");
                        fillList("");
                    }
                }, "", shortWait, longWait, 1, true, false, videolabListener), !isError)
                .ExecuteNext(new Communication(CREATE_URL + uid + "/" + pubuid + "/" + clientType + "/" + versionNumber,
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                setConnProblem(false);
                                videolabListener.onOTVideolabLog("post create response is: " + output);

                                if (!checkCreateResult(output)) return;

                                try
                                {
                                    JSONObject jsonObj = new JSONObject(output);
                                    session_key = jsonObj.getString("sk");
                                    cm = jsonObj.getInt("cm");
                                    vok = jsonObj.getString("vok");
                                    seconds = jsonObj.getInt("c");
                                    System.out.println("---------------------------------------------------");
                                    if (jsonObj.has("b")) waitAfterSorry = jsonObj.getInt("b");
                                    if (jsonObj.has("ua")) userAgent.processFinish(jsonObj.getString("ua"));
                                    if (jsonObj.has("fc")) maxFailedBeforeSorry = jsonObj.getInt("fc");
                                    if (session_key.equals(""))
                                    {
                                        updateUI(updateReason.dailyCap, "");
                                        isError = true;
                                        return;
                                    }
                                } catch (JSONException e) {
                                    videolabListener.onOTVideolabLog("create json problem");
                                    checkCreateResult("");
                                    return;
                                }

                                // Clearing these flags reopens the counter and lets fulfill_async
                                // update the UI again.
                                offerSeconds.set(0);
                                isError = false;
                                waitAndreSession = false;
                                isFetchingOffer = false;
                                updateUI(updateReason.newURL, "");
                                videolabListener.onOTVideolabLog("end of POST create");
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String output)
                            {
                                videolabListener.onOTVideolabFatalError(4, "create failed");
                                setConnProblem(true);
                            }
                        }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener

                ));
    }

    /**
     * Creates a new session for the current offer without reloading the list. On success it tries
     * to send a click and clears the error and wait flags.
     */
    private void recreate()
    {
        new Communication(CREATE_URL + uid + "/" + pubuid + "/" + clientType + "/" + versionNumber,
                new AsyncResponse()
                {
                    public void processFinish(String output)
                    {
                        setConnProblem(false);
                        videolabListener.onOTVideolabLog("post create response is: " + output);

                        if (!checkCreateResult(output)) return;

                        try {
                            JSONObject jsonObj = new JSONObject(output);
                            session_key = jsonObj.getString("sk");
                            cm = jsonObj.getInt("cm");
                            vok = jsonObj.getString("vok");
                            seconds = jsonObj.getInt("c");
                            if (jsonObj.has("b")) {
                                waitAfterSorry = jsonObj.getInt("b");
                            }
                            if (jsonObj.has("ua")) {
                                userAgent.processFinish(jsonObj.getString("ua"));
                            }
                            if (jsonObj.has("fc")) {
                                maxFailedBeforeSorry = jsonObj.getInt("fc");
                            }
                            if (session_key.equals("")) {
                                updateUI(updateReason.dailyCap, "");
                                isError = true;
                                return;
                            }
                        } catch (JSONException e) {
                            checkCreateResult("");
                            return;
                        }

                        videolabListener.onOTVideolabSessionCreateSuccess(progress());
                        offerSeconds.set(0);
                        videolabListener.onOTVideolabLog("calling sendClick");
                        sendClick();

                        isError = false;
                        waitAndreSession = false;
                        isFetchingOffer = false;
                        updateUI(updateReason.newURL, "");
                    }
                },
                new AsyncResponse()
                {
                    public void processFinish(String output)
                    {
                        videolabListener.onOTVideolabFatalError(4, "create at resession failed" + output);
                        videolabListener.onOTVideolabSessionCreateFail();
                        setConnProblem(true);
                    }
                }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener).execute();
    }

    /** The session's watched share in percent; a session with nothing to watch (cm 0) is complete. */
    private int progress()
    {
        // Integer division truncates. For example, seconds 50 with cm 120 gives 41.
        return cm == 0 ? 100 : 100 * seconds / cm;
    }

    /**
     * connBack fires only on the change from a problem to no problem. connProblem is reported on
     * every failed call.
     */
    private void setConnProblem(boolean status)
    {
        if (status == false && isConnProblem == true)
        {
            isConnProblem = false;
            videolabListener.onOTVideolabLog("connection is back");
            updateUI(updateReason.connBack, "");
        }
        if (status == true)
        {
            isConnProblem = true;
            videolabListener.onOTVideolabLog("connection problem");
            updateUI(updateReason.connProblem, "");
        }
    }

    /**
     * Each reason maps to one callback, and the method returns after the first match. Reasons
     * without a branch fall through without any call.
     */
    private void updateUI(updateReason reason, String error)
    {
        if (reason == updateReason.newURL && currentOffer != null && currentOffer.clickURL != null && !currentOffer.clickURL.isEmpty())
        {
            videolabListener.onOTVideolabLog("calling CB to update UI");
            videolabListener.onOTVideolabLog("the new URL is: " + currentOffer.clickURL + " the new tos is: " + currentOffer.tos);
            changeURL.processFinish(currentOffer.clickURL);
            return;
        }
        if (reason == updateReason.error) {
            videolabListener.onOTVideolabLog("calling CB to inform error, details are: " + error);
            this.error.processFinish(error);
            return;
        }
        if (reason == updateReason.dailyCap)
        {
            videolabListener.onOTVideolabLog("calling CB to inform reached daily cap");
            this.error.processFinish("you reached your daily cap, please try again in a couple of minutes");
            return;
        }
        if (reason == updateReason.connProblem)
        {
            videolabListener.onOTVideolabLog("calling CB to inform there is a connection problem");
            this.connProblem.processFinish(error);
            return;
        }
        if (reason == updateReason.connBack)
        {
            videolabListener.onOTVideolabLog("calling CB to inform the connection is back");
            this.connBack.processFinish(error);
            return;
        }
        if (reason == updateReason.fulfillErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on fulfill");
            this.error.processFinish("fulfill error: " + error);
            return;
        }
        if (reason == updateReason.createErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on create");
            this.error.processFinish("create error: " + error);
            return;
        }
        if (reason == updateReason.indexErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on index");
            this.error.processFinish("index error: " + error);
            return;
        }
        if (reason == updateReason.getDataErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on getData");
            this.error.processFinish("get data error: " + error);
            return;
        }
    }

    /**
     * Informs the UI before setting isError, so the error callback runs while isError may still be
     * false.
     */
    private void invokeErr(String err)
    {
        updateUI(updateReason.error, err);
        isError = true;
    }

    /**
     * A valid result must be non-empty and begin with "{" and end with "}". Any other result
     * reports getDataErr and sets isError.
     */
    private boolean checkGetDataResult(String res)
    {
        if (res == null || res.equals("") || !res.startsWith("{") || !res.endsWith("}")) {
            updateUI(updateReason.getDataErr, res);
            isError = true;
            return false;
        }

        return true;
    }

    /**
     * Same shape check as for get data. A failure reports fulfillErr and sets isError.
     */
    private boolean checkFulfillResult(String res)
    {
        if (res == null || res.equals("") || !res.startsWith("{") || !res.endsWith("}")) {
            updateUI(updateReason.fulfillErr, res);
            isError = true;
            return false;
        }

        return true;
    }

    /**
     * Same shape check. JSON parse failures also call this with "" to reach the createErr report.
     */
    private boolean checkCreateResult(String res)
    {
        if (res == null || res.equals("") || !res.startsWith("{") || !res.endsWith("}")) {
            updateUI(updateReason.createErr, res);
            isError = true;
            return false;
        }

        return true;
    }

    /**
     * Returns true only for a page containing "<html>" that lacks the unavailable notice. None of
     * the failures set isError.
     */
    private boolean checkIndexResult(String res)
    {
        if (res == null) {
            updateUI(updateReason.indexErr, "");
            return false;
        }

        if (res.contains("Offer not available, please try again later!")) {
            updateUI(updateReason.indexErr, "Offer not available");
            return false;
        }

        if (!res.contains("<html>")) {
            updateUI(updateReason.indexErr, res);
            return false;
        }

        return true;
    }

    /**
     * Input of 10 characters or fewer, or input that OfferList cannot parse, falls back to one
     * backfill offer. offerList is therefore always non-null and non-empty after this call.
     */
    private void fillList(String json)
    {
        videolabListener.onOTVideolabLog("filling the list with: " + json);
        if (json != null && !json.equals("null") && !json.equals("") && !json.equals(null) && json.length() > 10)
        {
            try
            {
                offerList = new OfferList(json);
                return;
            }
            catch (Exception e)
            {
                videolabListener.onOTVideolabLog("problem occurred while parsing the JSON response. check validity ");
            }
        }

        // fall back to a single backfill offer
        videolabListener.onOTVideolabLog("filling the list with hardcoded");
        // The backfill offer has a 45-second tos, so the counter triggers fulfill at its 46th
        // counted second.
        VL_Offer offer = new VL_Offer();
        offer.id = "0";
        offer.clickURL = "http://inbound.partner.example/r/BACKFILL_ID";
        offer.domain = "backfill";
        offer.bidP = "0.02";
        offer.tos = "45";
        offer.h = "413c6ddc68a8a1abd77f9bbbae6a0fef";

        VL_Offer[] list = {offer};
        offerList = new OfferList(list);
    }

    /**
     * Builds a form-encoded body of the current offer's fields. An empty string means there is no
     * current offer.
     */
    private String encodedOffer()
    {
        if (currentOffer == null) return "";

        StringBuilder postData = new StringBuilder();
        try
        {
            // The builder is still empty at this point, so the first pair gets no leading "&".
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("id", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.id, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("title", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.title, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("body", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.body, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("click_url", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.clickURL.split("\\?", 2)[0], "UTF-8"));
            if (currentOffer.clickURL.contains("?")) {
                postData.append(URLEncoder.encode("?", "UTF-8"));
                postData.append(URLEncoder.encode(currentOffer.clickURL.split("\\?", 2)[1], "UTF-8"));
            }
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("image_url", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.imgURL, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("domain", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.domain, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("bid_price", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.bidP, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("tos", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.tos, "UTF-8"));
            if (postData.length() != 0) postData.append("&");
            postData.append(URLEncoder.encode("h", "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(currentOffer.h, "UTF-8"));

        } catch (Exception e) {
            videolabListener.onOTVideolabLog("ERROR exception in encoding Offer: " + e.toString());
        }finally {
            // Returning from finally hands back whatever was built so far. A null field makes
            // URLEncoder.encode throw NullPointerException, so the body ends before that field.
            return postData.toString();
        }
    }

    /**
     * Pauses counting with isError, then after waitAfterSorry seconds starts a fresh session and
     * resets failedCount so that brokenURL can retry sessions again.
     */
    @Override
    public void gotSorry()
    {
        isError = true;
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                resessionAfterWait();
                failedCount = 0;
            }
        }, waitAfterSorry * 1000);
    }

    @Override
    public void brokenURL()
    {
        System.out.println("the url is broken");
        // With a max of 20, calls 1 to 19 recreate the session. Once failedCount reaches 20, every
        // further call shows the sorry URL again. The early return applies only if the server
        // lowers "fc" below the current count.
        if (failedCount > maxFailedBeforeSorry) return;

        if (failedCount < maxFailedBeforeSorry)
        {
            failedCount++;
        }
        if (failedCount == maxFailedBeforeSorry)
        {
            // currentOffer must be set here, because its clickURL is replaced so that updateUI
            // sends the sorry page through the newURL callback.
            currentOffer.clickURL = "http://videos.example/ws/2/videolab/sorry";
            updateUI(updateReason.newURL, "");
        } else {
            recreate();
        }
    }

}
