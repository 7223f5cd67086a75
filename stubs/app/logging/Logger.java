// Stand-in for the Flutter engine's logger: ShareChannel.log writes only while one is set.
package app.logging;

public class Logger {
}
