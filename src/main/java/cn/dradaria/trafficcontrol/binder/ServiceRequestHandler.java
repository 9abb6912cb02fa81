/*
 * Queues outgoing ServiceRequest objects and runs them against a bound remote IDataTransfer
 * service on a background HandlerThread. sendRequest posts a request straight to that thread when
 * the interface is held; otherwise it stores the request in mWaitingQueue and starts a bind, and
 * onServiceConnected later gives every queued request the interface and posts it. Binder death or
 * disconnection marks the service unavailable and tears down the thread and queue, and the next
 * sendRequest rebuilds them through reconnect before trying again. sendRequest and the connection
 * callbacks share the connection, availability and bind-in-progress flags and synchronize on this
 * instance.
 */
package cn.dradaria.trafficcontrol.binder;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;

import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;
import cn.dradaria.trafficcontrol.interfaces.IDisconnectListener;
import cn.dradaria.trafficcontrol.service.DisconnectTask;
import cn.dradaria.trafficcontrol.service.ServiceRequest;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @ClassName: ServiceRequestHandler
 * @Description: 往远端发送请求的处理类
 */

public class ServiceRequestHandler implements ServiceConnection,
        IBinder.DeathRecipient,IDisconnectListener {

    private static final String TAG = ServiceRequestHandler.class
            .getSimpleName();

    /**
     * Interface to the bound service; non-null means connected. It is set only in
     * onServiceConnected and cleared by binderDied, onServiceDisconnected and disconnect.
     */
    private IDataTransfer mDataTransfer = null;

    /**
     * Runs posted requests on the background thread; it is null after close until initData builds
     * a new one.
     */
    private Handler mRequestCacheHandler = null;
    private HandlerThread mRequestCacheHandlerThread = null;

    private Context mContext = null;
    /**
     * Raw binder, kept so that disconnect can remove the death link registered in
     * onServiceConnected.
     */
    private IBinder mBinder = null;

    // 服务是否可用。服务crash或者死亡了就设置为false,然后在下次重连。这样防止多次重连
    private boolean mIsServiceAvailable = true;

    // 标志位，是否正在连接服务，防止方法重入
    private boolean mIsConnecting = false;
    // 标志是否为系统UID
    private boolean mIsSystemUid = false;
    // 在发送请求之前，先存入缓存中
    private BlockingQueue<ServiceRequest> mWaitingQueue;

    /**
     * Start time of the last bind attempt, which connect compares against a 10 s limit before
     * binding again.
     */
    private long mConnectStartTime = 0L;

    /**
     * Binds attempted since the last successful connection; onServiceConnected resets it to 0.
     */
    private int recheckNo = 0;

    /**
     * Binding and unbinding both use the application context, and initData runs here so
     * mWaitingQueue is never null afterwards.
     */
    public ServiceRequestHandler(Context context) {
        this.mContext = context.getApplicationContext();
        initData();
        NeoLog.i(TAG, "getInstance() mIsServiceAvailable:" + mIsServiceAvailable + ",mIsConnecting:" + mIsConnecting);
    }

    /**
     * 1、检测异常情况 2、绑定service和发生请求分开，解耦
     */
    public synchronized boolean sendRequest(ServiceRequest request) {
        NeoLog.i(TAG, "mIsServiceAvailable: " + mIsServiceAvailable);
        // After death or disconnection, close has torn down the thread and queue. reconnect
        // rebuilds them and sets the service available, so the recursive call goes only one level
        // deep and takes the normal path. Returning true tells the caller that a reconnect
        // happened.
        if (!mIsServiceAvailable) {
            reconnect();
            sendRequest(request);
            return true;
        }

        if (isConnected()) {
            NeoLog.i(TAG, "service is connected,post request to handler");
            // Each request handed to the thread triggers DisconnectTask with this instance as
            // listener, the same step handleWaitingQueue takes.
            DisconnectTask.getInstance(this).trigger(mContext);
            request.setDataTransfer(mDataTransfer);
            mRequestCacheHandler.post(request);
        } else {
            NeoLog.i(TAG, "service is not connected,put request to mWaitingQueue");
            // connect may decline to bind while one is already pending, so the request waits here
            // until onServiceConnected drains the queue.
            mWaitingQueue.offer(request);
            connect();
        }
        return false;
    }

    /**
     * 在进程挂掉或者是升级后，能重新连接
     */
    public void reconnect() {
        if (!mIsServiceAvailable) {
            NeoLog.i(TAG, "reconnect After Upgrad or crash");
            // 设置一个新的，允许重连
            mIsServiceAvailable = true;
            mIsConnecting = false;
            initData();
        }
    }

    public boolean isServiceAvailable() {
        NeoLog.i(TAG, "getServiceAvailable:" + mIsServiceAvailable);
        return mIsServiceAvailable;
    }

    /**
     * Drains the waiting queue in arrival order, giving each request the current interface before
     * posting it; the null check guards against a handler removed by close.
     */
    private void handleWaitingQueue() {
        ServiceRequest request;
        while ((request = mWaitingQueue.poll()) != null) {
            NeoLog.i(TAG, "handleWaitingQueue");
            DisconnectTask.getInstance(this).trigger(mContext);
            request.setDataTransfer(mDataTransfer);
            if (null != mRequestCacheHandler)
                mRequestCacheHandler.post(request);
        }
        NeoLog.i(TAG, "handleWaitingQueue have no ServiceRequest");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void connect() {

        NeoLog.i(TAG, "connect mIsConnecting:" + mIsConnecting + ",mDataTransfer:" + mDataTransfer);
        long now = System.currentTimeMillis();
        // A bind is tried only if no interface is held and either no bind is pending, or the
        // pending one started over 10 s ago and fewer than 6 binds were made since the last
        // connection. For example: bind at 0 ms, a request at 4000 ms only queues, and a request
        // at 12000 ms binds again.
        if (mDataTransfer == null && (!mIsConnecting || (now - mConnectStartTime > 10000 && recheckNo < 6))) {
            NeoLog.i(TAG, "connect");
            mIsConnecting = true;
            mConnectStartTime = now;
            recheckNo += 1;
            Intent intent = new Intent();
            intent.setAction("cn.dradaria.trafficcontrol.service.TrafficControlService");
            // The sendBy value chooses the package that hosts the service; any value other than 1
            // to 5 leaves the intent without a package.
            int sendBy = AppUtil.getSendBy(mContext);
            if (2 == sendBy) {
                intent.setPackage("cn.dradaria.neopush");
            } else if (1 == sendBy) {
                intent.setPackage("cn.dradaria.trafficcontrol");
            } else if (3 == sendBy) {
                intent.setPackage("cn.dradaria.neopush");
            } else if (4 == sendBy) {
                intent.setPackage("com.talletia.neopush");
            } else if (5 == sendBy) {
                intent.setPackage("com.talletia.aliveupdate");
            }
            // For a system UID, the bind goes through bindServiceAsUser, looked up by reflection
            // on ContextWrapper, with the current process user. Any exception there falls back to
            // a plain bindService.
            if (mIsSystemUid) {
                try {
                    Method method = ContextWrapper.class.getDeclaredMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class, UserHandle.class);
                    method.invoke(mContext, intent, this,
                            Context.BIND_AUTO_CREATE, android.os.Process.myUserHandle());
                } catch (Exception e) {
                    e.printStackTrace();
                    mContext.bindService(intent, this,
                            Context.BIND_AUTO_CREATE);
                }
            } else {
                mContext.bindService(intent, this,
                        Context.BIND_AUTO_CREATE);
            }

        }

    }

    private boolean isConnected() {
        return mDataTransfer != null;
    }

    @Override
    public synchronized void binderDied() {
        // The flag makes the next sendRequest go through reconnect, and close drops both posted
        // and queued requests that have not run yet.
        mIsServiceAvailable = false;
        mDataTransfer = null;
        close();
        NeoLog.e(TAG, "client receive binderDied");
    }

    @Override
    public synchronized void disconnect(Context context) {
        NeoLog.i(TAG, "disconnect");
        // 说明已经在执行绑定了
        if (mDataTransfer != null) {
            NeoLog.i(TAG, "disconnect unbindService");
            // mBinder is set together with mDataTransfer, so it is non-null here. Unlinking first
            // keeps a later death of the unbound service from reaching binderDied.
            mBinder.unlinkToDeath(this, 0);
            // 绑定时用的是ApplicationContext，解绑也必须用它
            context.getApplicationContext().unbindService(this);
            mDataTransfer = null;
        }
    }

    @Override
    public boolean isConnectionFree() {
        return mWaitingQueue.isEmpty();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        NeoLog.e(TAG, "onServiceConnected");
        // initData runs first so that a handler exists for handleWaitingQueue, even if close
        // removed the thread before this connection arrived.
        initData();
        mBinder = binder;
        mDataTransfer = IDataTransfer.Stub.asInterface(binder);
        mIsConnecting = false;
        // A successful connection ends the pending bind and resets the retry count that connect
        // checks.
        recheckNo = 0;
        mIsServiceAvailable = true;
        try {
            // linkToDeath throws RemoteException if the binder has already died, which is then
            // handled like a death notification.
            mBinder.linkToDeath(ServiceRequestHandler.this, 0);
            handleWaitingQueue();
        } catch (RemoteException e) {
            binderDied();
        }
    }

    /**
     * Builds the queue, thread and handler together, and only when no thread exists, so repeated
     * calls do nothing until close discards the thread.
     */
    private void initData() {
        if (mRequestCacheHandlerThread == null) {
            mWaitingQueue = new LinkedBlockingQueue<>();
            mRequestCacheHandlerThread = new HandlerThread("sdk-request-cache",
                    Process.THREAD_PRIORITY_BACKGROUND);
            mRequestCacheHandlerThread.start();
            mRequestCacheHandler = new Handler(
                    mRequestCacheHandlerThread.getLooper());
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Same teardown as binderDied: the next sendRequest will reconnect and bind again.
        mIsServiceAvailable = false;
        mDataTransfer = null;
        close();
        NeoLog.e(TAG, "onServiceDisconnected");
    }

    /**
     * Removes posted requests that have not run, stops the thread and empties the waiting queue.
     * The queue object itself stays until initData replaces it.
     */
    private void close() {
        if (mRequestCacheHandlerThread != null) {
            mRequestCacheHandler.removeCallbacksAndMessages(null);
            mRequestCacheHandler = null;
            mRequestCacheHandlerThread.quit();
            mRequestCacheHandlerThread = null;
        }

        mWaitingQueue.clear();
        NeoLog.i(TAG, "close() mIsServiceAvailable:" + mIsServiceAvailable + ",mIsConnecting:" + mIsConnecting);
    }

    public void setIsSystemUid(boolean mIsSystemUid) {
        this.mIsSystemUid = mIsSystemUid;
    }
}
