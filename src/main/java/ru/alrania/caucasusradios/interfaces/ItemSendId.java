package ru.alrania.caucasusradios.interfaces;

/**
 * Передаёт id выбранного элемента списка из адаптера в экран.
 */
public interface ItemSendId {
    void sendItemId(int id);
}
