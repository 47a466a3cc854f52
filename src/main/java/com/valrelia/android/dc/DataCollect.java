/*
 * Gathers caller parameters and device details into one upload model and keeps a bound upload
 * service in step with the app's lifecycle. dCInit validates and fills the model, loads CDN
 * settings and then calls appOnline, which binds the service; once connected, the service receives
 * a clone of the model. Later appOnline calls either restart the service or, if uid or server_id
 * changed, reset it and resend the model. appOffline stops the service, and appDestroy unbinds it
 * and drops the singleton. The lock serialises initialization and the online path, and appOnline
 * does nothing until dCInit has succeeded.
 */
package com.valrelia.android.dc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.valrelia.android.dc.api.API;
import com.valrelia.android.dc.domain.interfaces.ILifeCycle;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.dc.domain.model.DataUpModel;
import com.valrelia.android.dc.domain.model.DeviceInfoModel;
import com.valrelia.android.dc.service.DcUpService;
import com.valrelia.android.dc.utils.CommonTools;
import com.valrelia.android.utils.LogUtils;

/**
 * 数据收集对外暴露的API
 */
public class DataCollect implements ILifeCycle {

  /**
   * volatile lets the double-checked creation in getInstance publish a fully built object to other
   * threads.
   */
  private static volatile DataCollect instance = null;
  private DcUpService.UpBinder upBinder = null;
  private final Object lock = new Object();
  //是否初始化过
  private boolean isInit;


  public static DataCollect getInstance() {
    if (instance == null) {
      synchronized (DataCollect.class) {
        if (instance == null) {
          instance = new DataCollect();
        }
      }
    }
    return instance;
  }


  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LogUtils.e("onServiceConnected");
      // The cast works only when the IBinder handed back is a DcUpService.UpBinder.
      upBinder = (DcUpService.UpBinder) service;

      try {
        upBinder.transData(dataUpModel.clone());
      } catch (Exception e) {
        LogUtils.printExceptionStackTrace(e);
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      upBinder = null;
      LogUtils.e("onServiceDisconnected");
    }
  };


  /**
   * 初始化方法
   */
  public void dCInit(Activity activity, DataParamsModel dataParamsModel) {
    try {
      synchronized (lock) {
        // An empty result means the parameters passed the check; any other text is logged and
        // nothing is initialized.
        String checkResult = CommonTools.getInstance().checkIntegrity(dataParamsModel);
        if (TextUtils.isEmpty(checkResult)) {
          //拷贝启动业务方传过来的参数到实体中
          CommonTools.getInstance().copyParentObject(dataUpModel, dataParamsModel);
          //处理设备相关的字段信息
          DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
          deviceInfoModel.handleDevice(activity);
          //拷贝设备字段到上传实体
          CommonTools.getInstance().copyParentObject(dataUpModel, deviceInfoModel);
          //生成新的login_uuid
          dataUpModel.newLogin_uuid();
          //拿到app的渠道信息
          String channelId = CommonTools.getInstance().readAssets(activity, "distributor.txt");
          // TextUtils.isEmpty covers both null and an empty read, so either case falls back to
          // channel "1".
          if (!TextUtils.isEmpty(channelId)) {
            dataUpModel.setChannel_id(channelId);
          } else {
            dataUpModel.setChannel_id("1");
          }
          dataUpModel.setSdk_log_type(1);
          // Set before appOnline is called, because appOnline skips all work while isInit is
          // false.
          isInit = true;
          //加载CDN
          API.getInstance().getCDNData(activity);

          //启用上传服务
          appOnline(activity);
        }else {
          LogUtils.d(checkResult);
        }
      }
    } catch (Exception e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }


  private DataUpModel dataUpModel = new DataUpModel();


  @Override
  public void appOnline(Activity activity) {
    //			BindService,会有一个ServiceConnection的类来获取到service对象

    try {
      synchronized (lock) {
        if (activity != null && isInit) {
          // A null binder means not yet bound or already disconnected. BIND_AUTO_CREATE creates
          // the service if needed, and onServiceConnected then sends the model.
          if (upBinder == null) {
            LogUtils.e("startService");
            Intent intent = new Intent(activity, DcUpService.class);
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
          } else {
            //比较uid和server_id是否一致 如果不一致 则重新初始化并传入数据
            DataUpModel ref = upBinder.getDataUpModel();
            boolean sameUid = TextUtils.equals(dataUpModel.getUid(), ref.getUid());
            boolean sameServerId = TextUtils.equals(dataUpModel.getServer_id(), ref.getServer_id());
            // If uid changes from one value to another, the service is reinitialised, client_count
            // restarts at 0 and a fresh clone is sent. With both fields equal, the existing
            // service is simply started again.
            if (sameUid && sameServerId) {
              upBinder.start();
            } else {
              upBinder.init();

              dataUpModel.setClient_count(0L);
              try {
                upBinder.transData(dataUpModel.clone());
              } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }


  @Override
  public void appOffline(Activity activity) {
    try {
      if (activity != null && isInit) {
        if (upBinder != null) {
          upBinder.stop();
        }
      }
    } catch (Exception e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }


  @Override
  public void appDestroy(Activity activity) {
    try {
      if (activity != null && isInit) {
        // Unbinding only after init matches appOnline, which binds only once isInit is true.
        activity.unbindService(connection);
      }
      // Clearing the static instance makes the next getInstance build a fresh object with its own
      // model and lock.
      destroy();
      upBinder = null;
      dataUpModel = null;
    } catch (Exception e) {
      LogUtils.printExceptionStackTrace(e);
    }
  }

  private synchronized void destroy() {
    instance = null;
  }

}
