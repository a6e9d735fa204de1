/*
 * Event names; Gson writes each one by its constant name.
 */
package event;

/** The event types that the page can subscribe to. */
public enum EventType {
    DEVICE_INFO,
    CONNECTIVITY,
    DEVICE_LIST,
    CONTACT_STATE,
    ATTENTION,
    MEDITATION,
    BRAINWAVE,
    EEG,
    BLE_ERROR
}
