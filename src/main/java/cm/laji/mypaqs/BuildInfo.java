/*
 * Version name and code constants used by the rest of the app.
 */
package cm.laji.mypaqs;

final class BuildInfo {
    static final String NAME = "1.9.1";
    static final int CODE = 34;
}
