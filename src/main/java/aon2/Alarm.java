package aon2;

/**
 * One altitude alarm as the table shows it: altitude in the current units, volume 0-255, tone
 * index 0-8 and duration in seconds.
 */
public class Alarm {

    private int alarmValue;
    private int alarmVolume;
    private int toneInt;
    private double alarmDuration;

    public Alarm(int alarmValue, int alarmVolume, int toneInt, double duration) {
        this.alarmValue = alarmValue;
        this.alarmVolume = alarmVolume;
        this.toneInt = toneInt;
        this.alarmDuration = duration;
    }

    public int getAlarmValue() {
        return alarmValue;
    }

    public void setAlarmValue(int alarmValue) {
        this.alarmValue = alarmValue;
    }

    public int getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    public int getToneInt() {
        return toneInt;
    }

    public void setToneInt(int toneInt) {
        this.toneInt = toneInt;
    }

    public double getAlarmDuration() {
        return alarmDuration;
    }

    public void setDuration(double duration) {
        this.alarmDuration = duration;
    }

    /** The table's type column: the volume, in percent as the alarm dialog's slider shows it. */
    public String getAlarmType() {
        return "volume " + Math.round(alarmVolume / 255.0 * 100) + "%";
    }

    /** The table's tone column, numbered from 1 as in the alarm dialog. */
    public String getTone() {
        return "tone " + (toneInt + 1);
    }
}
