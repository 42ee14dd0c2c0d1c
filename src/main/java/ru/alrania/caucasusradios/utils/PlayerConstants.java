/*
 * Shared string constants name the intent actions the player service handles, and a fixed id
 * identifies the foreground notification that service posts.
 */
package ru.alrania.caucasusradios.utils;

public class PlayerConstants {

    public interface ACTION {
        public static String MAIN_ACTION = "ru.alrania.caucasusradios.action.main";
        public static String STARTFOREGROUND_ACTION = "ru.alrania.caucasusradios.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "ru.alrania.caucasusradios.action.stopforeground";
        public static String STOP_ACTION = "ru.alrania.caucasusradios.action.stop";
    }

    public interface NOTIFICATION_ID {
        public static int PLAYER_SERVICE_ID = 101;
    }
}
