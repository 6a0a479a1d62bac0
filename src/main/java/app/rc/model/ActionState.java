/*
 * Holds one programmed step of a channel as plain serializable fields and turns it into the text
 * shown to the user. toString picks a phrase by type and appends the wait text that describeWait
 * builds from stage, timeTenths and channel. It then strips every ".0", so whole numbers print
 * without a decimal.
 */
package app.rc.model;

import java.io.Serializable;
import java.util.Locale;

public class ActionState implements Serializable {

    // Action kind, described by toString()
    public int type = 0;

    /*
     * wait stage:
     * 0 - for a duration
     * 1 - wait for button press
     * 2 - wait for button release
     */
    public int stage = 0;
    // wait channel
    public int channel = 0;
    /**
     * Shown by toString as servo / 2 percent, so 150 reads as 75%.
     */
    public int servo = 0;
    /**
     * Wait length in tenths of a second, used only when stage is 0; 25 is shown as 2.5.
     */
    public int timeTenths = 0;
    public int level;

    public ActionState(int type, int stage, int channel, int servo, int timeTenths, int level) {
        this.type = type;
        this.stage = stage;
        this.channel = channel;
        this.servo = servo;
        this.timeTenths = timeTenths;
        this.level = level;
    }

    public ActionState() {
    }

    /**
     * Stages outside 0 to 2 give an empty string. Button numbers are shown one-based, so channel 0
     * reads as button 1.
     */
    public String describeWait() {
        String s = "";
        switch (stage) {
            case 0: {
                s = String.format(Locale.US, " в течение %.1f сек.", timeTenths / 10d);
                break;
            }
            case 1: {
                s = String.format(Locale.US, "\nОжидание нажатия кнопки №%d", channel + 1);
                break;
            }
            case 2: {
                s = String.format(Locale.US, "\nОжидание отпускания кнопки №%d", channel + 1);
                break;
            }
        }
        return s;
    }

    @Override
    public String toString() {
        String s = "";
        // A type outside 0 to 9 leaves s empty.
        switch (type) {
            case 0: {
                s = "Действие\nне задано";
                break;
            }
            case 1: {
                s = String.format(Locale.US, "Напряжение 0V%s", describeWait());
                break;
            }
            case 2: {
                s = String.format(Locale.US, "Напряжение +3.3V%s", describeWait());
                break;
            }
            case 3: {
                s = String.format(Locale.US, "Серво-ШИМ %.1f%%%s", servo / 2d, describeWait());
                break;
            }
            case 4: {
                s = String.format(Locale.US, "Плавное изменение Серво-ШИМ до %.1f%%%s", servo / 2d, describeWait());
                break;
            }
            case 5: {
                s = String.format(Locale.US, "ШИМ %.1f%%%s", servo / 2d, describeWait());
                break;
            }
            case 6: {
                s = String.format(Locale.US, "Плавное изменение ШИМ до %.1f%%%s", servo / 2d, describeWait());
                break;
            }
            case 7: {
                // Here channel is printed unchanged, not plus one: 0 means restart this channel,
                // and 2 reads as channel 2.
                s = channel == 0 ? "Перезапуск этого канала" : String.format(Locale.US, "Запуск канала №%d", channel);
                break;
            }
            case 8: {
                s = "Стоп. Ожидание запуска от другого канала";
                break;
            }
            case 9: {
                s = "Сброс";
                break;
            }
        }
        // The format always gives one decimal, so a servo of 150 yields "75.0%", which becomes
        // "75%", while 151 keeps "75.5%".
        return s.replace(".0", "");
    }
}
