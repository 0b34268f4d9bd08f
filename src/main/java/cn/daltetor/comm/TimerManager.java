/*
 * Keeps named java.util.Timer objects in one map so callers can start, restart or cancel a timer
 * by string id. Starting under an existing id cancels the old timer first. sharedInstance lazily
 * creates one process-wide instance.
 */
package cn.daltetor.comm;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
    static TimerManager mInstance = null;
    public HashMap<String, Timer> timerList;

    public TimerManager() {
        timerList = new HashMap<String, Timer>();
    }

    /**
     * Cancelling before replacing means two timers never stay registered under the same id.
     */
    public Timer create(String timerId){
        Timer timer = timerList.get(timerId);
        if (timer!= null) timer.cancel();

        timer = new Timer();
        timerList.put(timerId, timer);
        return timer;
    }

    public boolean start(String timerId,TimerTask task, int delaySecond){
        Timer timer = create(timerId);
        // Seconds become milliseconds by int multiplication, so values above about 2147483 seconds
        // overflow.
        timer.schedule(task, delaySecond * 1000);
        return true;
    }

    public boolean start(String timerId,TimerTask task,int delay,int repeat){
        Timer timer =  create(timerId);
        timer.schedule(task,delay * 1000,repeat * 1000);
        return true;
    }

    public boolean startWithMS(String timerId,TimerTask task, int repeatMiliSecond){
        Timer timer =  create(timerId);
        timer.schedule(task,0,repeatMiliSecond);
        return true;
    }

    public boolean cancel(String timerId){
        Timer timer = timerList.get(timerId);
        if (timer!= null){
            timer.cancel();
            timerList.remove(timerId);
            return true;
        }
        return false;
    }

    /**
     * True while the id is in the map, including after a one-shot timer has fired, until cancel
     * removes it.
     */
    public boolean isRunning(String timerId){
        Timer timer = timerList.get(timerId);
        return(timer != null);
    }

    public static TimerManager sharedInstance(){
        if (mInstance == null) mInstance = new TimerManager();
        return mInstance;
    }
}
