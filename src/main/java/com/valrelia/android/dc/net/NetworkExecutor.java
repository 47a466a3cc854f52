/*
 * Runs a single OkHttp call and reports the body text or a Throwable to an APICallback. The call
 * runs on a ThreadUtils worker when async, otherwise on the calling thread. execute leads to
 * connect, which ends in callSuccess or callFailure. Both share one dispatch on RuntimeThread:
 * MAIN posts through postUI, and EXECUTOR invokes the callback inline on whichever thread ran
 * connect. Any other value posts to the handler that execute obtained from warm(). Instances come
 * from Builder, which defaults to async with MAIN delivery.
 */
package com.valrelia.android.dc.net;

import android.os.Handler;

import com.valrelia.android.dc.api.APICallback;
import com.valrelia.android.dc.domain.model.RuntimeThread;
import com.valrelia.android.dc.utils.ThreadUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkExecutor {
    private boolean isAsync;
    /**
     * Chooses the thread that receives both onSuccess and onFail; read in callSuccess and
     * callFailure.
     */
    private RuntimeThread runtimeThread;
    private APICallback callback;

    private NetworkExecutor(boolean async, RuntimeThread runtimeThread, APICallback callback) {
        isAsync = async;
        this.runtimeThread = runtimeThread;
        this.callback = callback;
    }

    public void execute(final OkHttpClient client, final Request request) {
        ThreadUtils threadUtils = ThreadUtils.getInstance();

        Handler handler = null;
        // warm() is called here on the thread that invoked execute, before any hop to a worker.
        // The handler it returns is the one later given to threadUtils.post for CALLER delivery.
        // For MAIN and EXECUTOR the handler stays null and is never used.
        if(runtimeThread == RuntimeThread.CALLER) {
            handler = threadUtils.warm();
        }

        // A final copy is needed so the anonymous Runnable can capture it.
        final Handler finalHandler = handler;
        if(isAsync) {
            threadUtils.postWorker(new Runnable() {
                @Override
                public void run() {
                    connect(client, request, finalHandler);
                }
            });
        } else {
            // In synchronous mode the network call blocks the thread that called execute.
            connect(client, request, finalHandler);
        }
    }

    private void connect(OkHttpClient client, Request request, Handler handler) {
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch(Throwable th) {
            callFailure(th, handler);
            return;
        }

        callSuccess(response, handler);
    }
    private void callSuccess(Response response, Handler handler) {
        if(callback != null) {
            if(response.isSuccessful()) {
                ResponseBody body = null;
                try {
                    body = response.body();
                    if(body != null) {
                        final ThreadUtils threadUtils = ThreadUtils.getInstance();
                        // The whole body is read into a String before dispatch, so the body can be
                        // closed in finally even though the posted task runs later on another
                        // thread.
                        final String content = body.string();
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(content);
                            }
                        };

                        switch(runtimeThread) {
                            case MAIN: {
                                threadUtils.postUI(task);
                            } break;

                            case EXECUTOR: {
                                // The callback runs inside this try. If onSuccess throws, the
                                // catch below reports the throwable through callFailure, so the
                                // same callback can see both onSuccess and onFail.
                                callback.onSuccess(content);
                            } break;

                            default: {
                                threadUtils.post(handler, task);
                            }
                        }
                    } else {
                        // A successful status with no body is reported as a failure.
                        callFailure(new IllegalArgumentException("response body is null!"), handler);
                    }
                } catch(Throwable th) {
                    callFailure(th, handler);
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }

            } else {
                // isSuccessful covers 200 to 299. Otherwise the exception text reads, for example,
                // "HTTP_CODE: 404 ,HTTP_MESSAGE: Not Found"; code and message still come from the
                // response after it is closed.
                response.close();
                callFailure(new IOException("HTTP_CODE: " + response.code() + " ," + "HTTP_MESSAGE: " + response.message()), handler);
            }
        }
    }
    private void callFailure(final Throwable th, Handler handler) {
        if(callback != null) {
            final ThreadUtils threadUtils = ThreadUtils.getInstance();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    callback.onFail(th);
                }
            };

            switch(runtimeThread) {
                case MAIN: {
                    threadUtils.postUI(task);
                } break;

                case EXECUTOR: {
                    callback.onFail(th);
                } break;

                default: {
                    threadUtils.post(handler, task);
                }
            }
        }
    }

    /**
     * Defaults are async, MAIN delivery and no callback. With no callback the call still runs but
     * nothing is reported.
     */
    public static class Builder {
        private boolean isAsync = true;
        private RuntimeThread runtimeThread;
        private APICallback callback;

        public Builder() {
            this.runtimeThread = RuntimeThread.MAIN;
        }

        public Builder async(boolean async) {
            isAsync = async;
            return this;
        }

        public Builder callback(RuntimeThread thread, APICallback callback) {
            this.runtimeThread = thread;
            this.callback = callback;
            return this;
        }

        public NetworkExecutor build() {
            return new NetworkExecutor(this.isAsync, this.runtimeThread, callback);
        }
    }
}
