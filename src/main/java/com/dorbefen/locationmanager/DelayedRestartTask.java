package com.dorbefen.locationmanager;

class DelayedRestartTask implements Runnable {
    final BackgroundGeolocationService service;

    DelayedRestartTask(BackgroundGeolocationService svc) {
        service = svc;
    }

    @Override
    public void run() {
        TSLog.logPlain(HttpRequest.StringDecoder.decode(""));
        service.motionStopTime = 0;
        service.setMotionState(false);
    }
}
