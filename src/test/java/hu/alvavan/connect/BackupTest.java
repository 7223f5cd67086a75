/*
 * Drives the app's backup, invitation and diagnostics calls under Robolectric through DartSide,
 * sending method calls as the Dart UI would and checking each reply's value or error code. Docs,
 * registered under the authority docs, serves temp files, so serve, pick and take can feed picked,
 * shared and viewed documents into MainActivity as content URIs. Picker calls happen in two steps:
 * send leaves the reply pending, pick answers the started activity, then await collects the
 * answer. Incoming intents go through the controller's newIntent, are queued by the activity, and
 * each takeIncomingBackup call removes one, oldest first.
 */
package hu.alvavan.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.reminder.ConnectDiagnostics;
import app.reminder.InviteCrypto;
import app.reminder.PassphraseCipher;
import hu.alvavan.connect.DartSide.Reply;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Backup failures answer BACKUP_ERROR; unexpected exceptions answer NATIVE_ERROR with the
     * exception's simple class name as message.
     */
    private static final String ERR = "BACKUP_ERROR", NATIVE = "NATIVE_ERROR", IAE = "IllegalArgumentException";
    /**
     * Has the short-token shape: a prefix, then 16 and 22 characters after dots; one character
     * more breaks the pattern in inviteLinkPatterns.
     */
    private static final String SHORT = "s1.AAAAAAAAAAAAAAAA.BBBBBBBBBBBBBBBBBBBBBB";
    private static final String LINK = "alvavan-connect://invite/open";
    /**
     * isInviteUri accepts only this exact form; a short token rides in its fragment.
     */
    private static final String WEB = "https://elwsbt.github.io/connect/invite/";
    private DartSide dart;

    /** A document app's provider, as a picker or a mail app hands files over: content://docs/<file path>. */
    public static final class Docs extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // serve puts the file's own path in the URI, so the file opens in the caller's mode
            // and a saveBackup write lands in the file the test reads back.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        // Must run before any served URI is opened, or content URIs under docs cannot be resolved.
        Robolectric.setupContentProvider(Docs.class, "docs");
        dart = new DartSide(null);
        // Gives every reply in this class up to a minute instead of DartSide's 5 s default.
        dart.timeoutMillis = 60000;
    }

    /**
     * Header bytes L, S, C and the version, zero-padded to length; a length of 4 gives a bare
     * header with no body.
     */
    private static byte[] lsc(int version, int length) {
        return Arrays.copyOf(new byte[] {'L', 'S', 'C', (byte) version}, length);
    }

    /**
     * With null, only the directory entry is written, an archive with no file. Zeros compress
     * well, so a payload one byte over 4 MiB makes a small archive that only a check on the
     * unpacked size can refuse.
     */
    private static byte[] zip(byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("dir/"));
            if (content != null) {
                zip.putNextEntry(new ZipEntry("dir/backup.lsc"));
                zip.write(content);
            }
        }
        return out.toByteArray();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent send(Uri stream, ClipData clip) {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream);
        intent.setClipData(clip);
        return intent;
    }

    /**
     * Unpadded URL-safe Base64: 6 bytes give 8 characters and 1200 bytes give 1600.
     */
    private static String data(byte[] bytes) {
        return LINK + "?data=" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The temp file is deleted when the JVM exits; the URI path is the file's path, which Docs
     * opens.
     */
    private static Uri serve(byte[] bytes) throws IOException {
        File file = File.createTempFile("doc", ".lsc");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return Uri.parse("content://docs" + file.getPath());
    }

    /**
     * The call must already have started its picker, or started is null. resultCode -1 is
     * RESULT_OK and 0 is RESULT_CANCELED; uri goes back as the result's data before the pending
     * reply is awaited.
     */
    private Reply pick(Reply pending, int code, int resultCode, Uri uri) {
        var started = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        shadowOf(dart.activity).receiveResult(started.intent, resultCode, new Intent().setData(uri));
        return dart.await(pending);
    }

    private Reply open(Uri picked) {
        // 5140 is the request code the openBackup picker uses; saveBackup's is 5141.
        return pick(dart.send("openBackup", null), 5140, -1, picked);
    }

    private Reply take(Intent incoming) {
        dart.controller.newIntent(incoming);
        return next();
    }

    private Reply next() {
        // With an empty queue the reply is success null.
        return dart.call("takeIncomingBackup", null);
    }

    /**
     * An error reply has no value, so this throws NullPointerException.
     */
    private static Object get(Reply reply, String key) {
        return ((Map<?, ?>) reply.value).get(key);
    }

    private Reply seal(byte[] payload) {
        return dart.call("sealInvitation", Map.of("bytes", payload));
    }

    private String[] sealed(byte[] payload) {
        Map<?, ?> sealed = (Map<?, ?>) seal(payload).value;
        return new String[] {(String) sealed.get("ciphertext"), (String) sealed.get("key")};
    }

    private Reply unseal(String ciphertext, String key) {
        return dart.call("unsealInvitation", Map.of("ciphertext", ciphertext, "key", key));
    }

    private Reply crypt(boolean encrypt, byte[] bytes, String password) {
        return dart.call(encrypt ? "encryptBackup" : "decryptBackup", Map.of("bytes", bytes, "password", password));
    }

    private static ResolveInfo app(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        return info;
    }

    // Job 1: encrypt/decrypt round trip; wrong password or no LSC\1 header -> BACKUP_ERROR.
    @Test
    public void encryptThenDecrypt() {
        // One byte comes out as 49, so encryption adds 48 bytes, and 49 is hasMagicHeader's lower
        // bound.
        byte[] sealed = (byte[]) crypt(true, new byte[] {42}, "password").value;
        assertEquals(49, sealed.length);
        assertArrayEquals(new byte[] {42}, (byte[]) crypt(false, sealed, "password").value);
        assertEquals(ERR, crypt(false, sealed, "passw0rd").code);
        // Byte 3 is the header's version; changing 1 to 2 is refused even with the right password.
        sealed[3] = 2;
        assertEquals(ERR, crypt(false, sealed, "password").code);
    }

    // Job 2: saveBackup replaces the picked document's bytes; cancel -> null; second pending save refused.
    @Test
    public void saveThroughPicker() throws Exception {
        // The document starts at 400 bytes, longer than the 80-byte backup, so the equality check
        // below proves the old content is replaced, not only overwritten at the front.
        Uri uri = serve(new byte[400]);
        byte[] backup = lsc(1, 80);
        var save = Map.of("bytes", backup);
        Reply first = dart.send("saveBackup", save);
        // While the first save waits on its picker, a second save is answered at once with
        // NATIVE_ERROR.
        assertEquals(NATIVE, dart.call("saveBackup", save).code);
        assertEquals(true, pick(first, 5141, -1, uri).value);
        assertArrayEquals(backup, Files.readAllBytes(Path.of(uri.getPath())));
        // A cancelled picker with no URI answers success null, not an error.
        assertEquals("success null", pick(dart.send("saveBackup", save), 5141, 0, null).toString());
    }

    // Job 3: openBackup reads the picked file, unpacks a ZIP; other formats -> BACKUP_ERROR.
    @Test
    public void openThroughPicker() throws Exception {
        byte[] plain = lsc(2, 10), encrypted = lsc(1, 60);
        assertArrayEquals(plain, (byte[]) open(serve(plain)).value);
        // openBackup answers the bytes of the unpacked LSC\1 file, not the archive.
        assertArrayEquals(encrypted, (byte[]) open(serve(zip(encrypted))).value);
        assertEquals(ERR, open(serve("plain text".getBytes())).code);
    }

    // Job 4: shareBackup opens a mail-only chooser; with no mail app: false, nothing written.
    @Test
    public void shareToMailAppsOnly() throws Exception {
        File shared = new File(dart.activity.getCacheDir(), "shared_backups");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/vnd.alvavan.connect.lsc");
        var pm = shadowOf(dart.activity.getPackageManager());
        pm.addResolveInfoForIntent(share, List.of(app("com.mail"), app("com.chat")));
        byte[] backup = lsc(1, 60);
        // No app answers a mailto SENDTO yet, so no mail app is known: the answer is false and the
        // shared_backups folder is not created.
        assertEquals(false, dart.call("shareBackup", Map.of("bytes", backup)).value);
        assertFalse(shared.exists());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("com.mail"));
        assertEquals(true, dart.call("shareBackup", Map.of("bytes", backup, "fileName", "Mine.lsc")).value);
        // The chooser carries the real send intent in EXTRA_INTENT, pinned to the mail package.
        Intent mail = shadowOf(dart.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.mail", mail.getPackage());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // fileName becomes the last segment of the shared content URI.
        assertEquals("Mine.lsc", stream.getLastPathSegment());
        try (InputStream in = dart.activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(backup, in.readAllBytes());
        }
    }

    // Job 5: shared files and both invite-link forms are queued, announced and taken in order.
    @Test
    public void incomingFilesAndLinks() throws Exception {
        byte[] file = lsc(2, 8), invite = lsc(2, 9);
        // Queued in this order: a shared file, a web link with a short token, a data link, and a
        // data link whose value fits neither pattern.
        for (Intent intent : new Intent[] {send(serve(file), null), view(WEB + "#" + SHORT),
            view(data(invite)), view(LINK + "?data=no.data")}) {
            dart.controller.newIntent(intent);
        }
        dart.settle(100);
        // The bad data link is queued too; it fails only when it is taken below.
        assertEquals(4, dart.toDart.size());
        assertEquals("incomingBackupReady", dart.toDart.get(3).method);
        Reply reply = next();
        assertArrayEquals(file, (byte[]) get(reply, "bytes"));
        assertEquals(false, get(reply, "invitation"));
        // A short token comes back as text, not bytes, still marked as an invitation.
        assertEquals(Map.of("shortToken", SHORT, "invitation", true), next().value);
        reply = next();
        assertArrayEquals(invite, (byte[]) get(reply, "bytes"));
        assertEquals(true, get(reply, "invitation"));
        // The fourth item fails, and the now empty queue answers success null.
        assertEquals(ERR, next().code);
        assertEquals("success null", next().toString());
    }

    // Job 6: seal/unseal round trip; tampered or headerless -> NATIVE_ERROR.
    @Test
    public void sealThenUnseal() {
        byte[] payload = lsc(2, 20);
        String[] s = sealed(payload);
        assertArrayEquals(payload, (byte[]) unseal(s[0], s[1]).value);
        // Swaps the character at index 20, so the ciphertext keeps its length but fails
        // authentication.
        String changed = s[0].substring(0, 20) + (s[0].charAt(20) == 'A' ? 'B' : 'A') + s[0].substring(21);
        Reply tampered = unseal(changed, s[1]);
        assertEquals(NATIVE, tampered.code);
        assertEquals("AEADBadTagException", tampered.message);
        // An LSC\1 payload cannot be sealed.
        assertEquals(NATIVE, seal(lsc(1, 20)).code);
    }

    // Rules: CryptoTask input and password bounds; hasMagicHeader's 49..4 MiB bound.
    @Test
    public void cipherSizeAndHeaderBounds() {
        String longest = "p".repeat(256);
        // 4194256 input bytes plus 48 give exactly 4194304, 4 MiB, the largest size hasMagicHeader
        // takes.
        byte[] max = (byte[]) crypt(true, new byte[4194256], longest).value;
        assertEquals(4194304, max.length);
        assertTrue(PassphraseCipher.hasMagicHeader(max));
        assertFalse(PassphraseCipher.hasMagicHeader(Arrays.copyOf(max, 4194305)));
        assertFalse(PassphraseCipher.hasMagicHeader(Arrays.copyOf(max, 48)));
        // Input must be 1..4194256 bytes and the password 8..256 characters: empty input, one byte
        // too many, 7 characters and 257 characters each fail.
        assertEquals(ERR, crypt(true, new byte[0], "password").code);
        assertEquals(ERR, crypt(true, new byte[4194257], "password").code);
        assertEquals(ERR, crypt(true, new byte[1], "passwor").code);
        assertEquals(ERR, crypt(true, new byte[1], longest + "p").code);
    }

    // Rules: isInviteUri's exact forms; link data's short-token and 8..1600-char token patterns.
    @Test
    public void inviteLinkPatterns() {
        assertTrue(InviteCrypto.isInviteUri(Uri.parse(WEB)));
        for (String bad : new String[] {"http://elwsbt.github.io/connect/invite/", WEB.substring(0, 39),
            "https://u@elwsbt.github.io/connect/invite/", "https://elwsbt.github.io:443/connect/invite/",
            "https://invite/open", LINK + "/"}) {
            // Refused: http, a missing final slash, user info, an explicit port, the app host
            // under https, and a trailing slash after the app link.
            assertFalse(bad, InviteCrypto.isInviteUri(Uri.parse(bad)));
        }
        // 6 and 1200 bytes encode to 8 and 1600 characters, the shortest and longest data values
        // accepted.
        assertArrayEquals(lsc(2, 6), (byte[]) get(take(view(data(lsc(2, 6)))), "bytes"));
        assertArrayEquals(lsc(2, 1200), (byte[]) get(take(view(data(lsc(2, 1200)))), "bytes"));
        // 5 bytes give 7 characters and 1201 give 1602, both outside 8..1600. An LSC\1 payload, a
        // short token one character too long, and a web link with no fragment are refused too.
        for (String bad : new String[] {data(lsc(2, 5)), data(lsc(2, 1201)), data(lsc(1, 6)), WEB + "#" + SHORT + "B",
            WEB}) {
            assertEquals(bad, ERR, take(view(bad)).code);
        }
    }

    // Rules: seal's payload bounds; unseal's blob and key patterns.
    @Test
    public void sealKeyAndBlobPatterns() {
        // 5 and 12000 bytes are the smallest and largest payloads seal takes; 4 and 12001 fail at
        // the end.
        for (int size : new int[] {5, 12000}) {
            String[] s = sealed(lsc(2, size));
            assertEquals(size == 5 ? 44 : 16038, s[0].length());
            assertArrayEquals(lsc(2, size), (byte[]) unseal(s[0], s[1]).value);
            // A blob one character shorter than the 44 minimum or longer than the 16038 maximum is
            // refused as IllegalArgumentException, as is a key one character too long.
            assertEquals(IAE, unseal(size == 5 ? s[0].substring(1) : s[0] + "A", s[1]).message);
            assertEquals(IAE, unseal(s[0], s[1] + "A").message);
        }
        assertEquals(IAE, seal(lsc(2, 12001)).message);
        assertEquals(IAE, seal(lsc(2, 4)).message);
    }

    // Rules: queueIncoming takes content URIs and VIEW invite links only, at most 8.
    @Test
    public void queueSchemesAndCap() {
        var queue = dart.activity.backupController;
        Uri content = Uri.parse("content://docs/backup.lsc");
        ClipData two = ClipData.newRawUri("", content);
        two.addItem(new ClipData.Item(content));
        // Refused: a file URI, an action other than VIEW or SEND, a SEND whose clip holds two
        // URIs, and a SEND whose stream is not a content URI.
        for (Intent refused : new Intent[] {view("file:///sdcard/backup.lsc"), new Intent(Intent.ACTION_EDIT, content),
            send(null, two), send(Uri.parse(LINK), null)}) {
            assertFalse(queue.queueIncoming(refused));
        }
        // A SEND with no stream but a single clip URI is taken, filling the first of 8 slots.
        assertTrue(queue.queueIncoming(send(null, ClipData.newRawUri("", content))));
        for (int i = 0; i < 7; i++) {
            assertTrue(queue.queueIncoming(view("content://docs/" + i)));
        }
        assertFalse(queue.queueIncoming(view(content.toString())));
        // With 8 items already queued, this link is dropped and nothing at all reaches the Dart
        // side.
        dart.controller.newIntent(view(LINK + "?data=" + SHORT));
        dart.settle(100);
        assertEquals(0, dart.toDart.size());
    }

    // Rules: readBackup's size (after unpacking), LSC\2 body and ZIP checks.
    @Test
    public void readBackupChecks() throws Exception {
        // Exactly 4 MiB with LSC\1, and LSC\2 with a one-byte body, are both read.
        for (byte[] file : new byte[][] {lsc(1, 4194304), lsc(2, 5)}) {
            assertArrayEquals(file, (byte[]) get(take(send(serve(file), null)), "bytes"));
        }
        // Refused: one byte over 4 MiB, an empty file, a bare LSC\2 header, an archive with no
        // file, and an archive whose file unpacks past 4 MiB.
        for (byte[] file : new byte[][] {lsc(1, 4194305), new byte[0], lsc(2, 4), zip(null), zip(lsc(2, 4194305))}) {
            assertEquals(ERR, take(send(serve(file), null)).code);
        }
    }

    // Rules: a missing backup argument -> NATIVE_ERROR "NullPointerException".
    @Test
    public void missingArgumentsAnswerNativeError() {
        // Each map lacks a required key (the password, the bytes, the key), so each handler meets
        // a null.
        String[][] calls = {{"encryptBackup", "bytes"}, {"saveBackup", "x"}, {"unsealInvitation", "ciphertext"}};
        for (String[] call : calls) {
            Reply reply = dart.call(call[0], Map.of(call[1], new byte[1]));
            assertEquals(call[0], NATIVE, reply.code);
            assertEquals(call[0], "NullPointerException", reply.message);
        }
    }

    // Rule: appendEntry keeps 100 entries; an unreadable log starts over.
    @Test
    public void diagnosticsKeepHundredEntries() throws Exception {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 100; i++) {
            stored.put(new JSONObject().put("code", "c" + i));
        }
        // Of 100 stored entries plus one, c0 is dropped, c1 comes first and the new entry is last.
        JSONArray log = new JSONArray(ConnectDiagnostics.appendEntry(stored.toString(), "new", 7));
        assertEquals(100, log.length());
        assertEquals("c1", log.getJSONObject(0).getString("code"));
        assertEquals("new", log.getJSONObject(99).getString("code"));
        // Text that does not parse as a JSON array is dropped, leaving only the new entry.
        assertEquals(1, new JSONArray(ConnectDiagnostics.appendEntry("not json", "new", 7)).length());
    }
}
