package com.solvador.command.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvador.MXPApplication;

import java.util.Calendar;

/**
 * Fires for each scheduled alarm: it reschedules repeating alarms, drops one-shot alarms from the
 * store, and then passes the intent to the native plugin handler.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private enum utilKey {
        intervalType, alarmId
    }

    private LocalNotificationStore store;

    @Override
    public void onReceive(Context context, Intent intent) {
        //Store 생성
        this.store = LocalNotificationStore.getInstance(context);

        //반복 주기 확인
        int intervalType = intent.getIntExtra(utilKey.intervalType.name(), 0);

        //AlarmId 확인
        int alarmId = intent.getIntExtra(utilKey.alarmId.name(), 0);
        String id = intent.getStringExtra("id"); //Local Notification id

        //RepeatType에 따라 다음 알람 설정할 시간 구함
        Calendar nextAlarm = Calendar.getInstance();

        // Each interval code adds one step to the current time. Code 0 means no repeat, and
        // unknown codes leave nextAlarm at the present time yet still reschedule. For example,
        // code 4 on the 28th gives the 35th, which Calendar rolls into the next month.
        switch (intervalType) {
            case 0:
                //반복이 없음, store에서 해당 항목 삭제
                break;
            case 1:
                //1분 후 반복
                nextAlarm.set(Calendar.MINUTE, nextAlarm.get(Calendar.MINUTE) + 1);
                break;
            case 2:
                //1시간 후 반복
                nextAlarm.set(Calendar.HOUR, nextAlarm.get(Calendar.HOUR) + 1);
                break;
            case 3:
                //Repeat Day, 1일 후 반복
                nextAlarm.set(Calendar.DATE, nextAlarm.get(Calendar.DATE) + 1);
                break;
            case 4:
                //Repeat Week, 1주일 후 반복
                nextAlarm.set(Calendar.DATE, nextAlarm.get(Calendar.DATE) + 7);
                break;
            case 5:
                //Repeat Month, 1개월 후 반복
                nextAlarm.set(Calendar.MONTH, nextAlarm.get(Calendar.MONTH) + 1);
                break;
            case 6:
                //Repeat Year, 1년 후 반복
                nextAlarm.set(Calendar.YEAR, nextAlarm.get(Calendar.YEAR) + 1);
                break;
            //dubug 용
            case 100:
                //10초 후 반복
                nextAlarm.set(Calendar.SECOND, nextAlarm.get(Calendar.SECOND) + 10);
                break;
            default:
                break;
        }

        // 알람매니저 설정 시간
        if(intervalType != 0){
            //반복일 경우, 다음 알람 예약
            long nextTime = nextAlarm.getTimeInMillis();

            //다음 알람 설정
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            intent.putExtras(intent.getExtras());

            // Reuses alarmId as the request code with FLAG_UPDATE_CURRENT, so this replaces the
            // pending alarm for the same id rather than adding another. Android 12 and later
            // require an explicit mutability flag.
            am.set(AlarmManager.RTC, nextTime, PendingIntent.getBroadcast(context, alarmId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            //반복이 없는 경우, 알람을 삭제
            if(id != null){
                // Only one-shot alarms are removed from the store. Repeating ones stay so that
                // find can still return them.
                store.removeData(id);
                //전달할 intent에서 id 제거
                intent.removeExtra("id");
            }
        }

        // Called for every alarm. For a one-shot alarm the intent arrives here without the id
        // extra, because it was removed above.
        MXPApplication.getNativePluginHandler(context).onLocalNotificationReceive(context, intent);
    }
}
