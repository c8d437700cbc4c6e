/*
 * Tests the plug-in's forum commands against a live database. Each test writes a config whose
 * names-service address points at a local service the server runs, starts the plug-in, connects
 * over JDBC with the config's host, user and pass, and recreates flarum_users from the SQL script.
 * Commands are typed as players through `as`; replies are compared with the config's messages,
 * built by `say` and `told`. The table is then queried directly to check what was written.
 * Registering needs the uuid column, so registerAlex runs fix first.
 */
package io.ed.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;
import standin.StandInServer;

/** The forum jobs, against the MariaDB that stubs/mariadb.sh starts, on a fresh flarum_users table each. */
class ForumTest extends ServerTest {

    Connection db;

    @BeforeEach
    void startOnAFreshTable() throws Exception {
        // config.yml as bundled, but for the names address, which is the stand-in server's own.
        server = new StandInServer(root);
        // Written before enable, so saveDefaultConfig finds a file and copies nothing, and
        // getConfig reads this edited copy.
        File config = new File(root, "plugins/ForumRegister/config.yml");
        config.getParentFile().mkdirs();
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Port 0 lets the names service take any free loopback port; its base address replaces
            // the profiles URL.
            Files.writeString(config.toPath(), new String(bundled.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("https://api.mojang.com/user/profiles/", server.serveNames(0)));
        }
        plugin = server.enable();
        db = DriverManager.getConnection("jdbc:mysql://" + plugin.getConfig().getString("host"),
                plugin.getConfig().getString("user"), plugin.getConfig().getString("pass"));
        try (Statement statement = db.createStatement()) {
            // Dropping first gives every test the table as the script makes it, without a uuid
            // column left by an earlier fix.
            statement.execute("DROP TABLE IF EXISTS flarum_users");
            statement.execute(Files.readString(Path.of("stubs/flarum_users.sql")));
        }
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        // The server is stopped by the inherited @AfterEach; this closes only the JDBC connection.
        db.close();
    }

    /**
     * Returns an open result set positioned before its first row; callers call next before
     * reading.
     */
    ResultSet query(String sql) throws SQLException {
        return db.createStatement().executeQuery(sql);
    }

    /**
     * The script's table has no uuid column, so an op must run fix before any register can
     * succeed.
     */
    void registerAlex() {
        as(ADMIN, "/register fix");
        assertEquals(List.of(say("locale_successregister")), as(ALEX, "/register register alex@example.org alex@example.org password1 password1"));
    }

    @Test
    void fixAddsTheUuidColumnAfterSuspendUntilForOpsOnly() throws Exception {
        // A non-op is refused and the table keeps its 16 columns.
        assertEquals(List.of(say("locale_nopermission")), as(ALEX, "/register fix"));
        assertEquals(16, query("SELECT * FROM flarum_users").getMetaData().getColumnCount());

        // Fix is repeatable and setup answers the same; after three runs there is still one extra
        // column (16 + 1 = 17).
        for (String command : List.of("/register fix", "/register fix", "/register setup")) {
            assertEquals(List.of(say("locale_column")), as(ADMIN, command));
        }
        ResultSetMetaData columns = query("SELECT * FROM flarum_users").getMetaData();
        assertEquals(17, columns.getColumnCount());
        // The new column sits right after suspend_until, the table's last original column.
        assertEquals("suspend_until", columns.getColumnName(16));
        assertEquals("uuid", columns.getColumnName(17));
    }

    @Test
    void registerStoresEachPlayersAccountWithAHashedPassword() throws Exception {
        registerAlex();
        assertEquals(List.of(say("locale_successregister")), as(BEA, "/register register bea@example.org bea@example.org password2 password2"));

        ResultSet rows = query("SELECT username, email, is_activated, password, uuid FROM flarum_users ORDER BY id");
        assertTrue(rows.next());
        assertEquals(List.of("Alex", "alex@example.org", "0", ALEX_UUID), List.of(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(5)));
        // The password is stored as a bcrypt hash, so only checkpw can match it.
        assertTrue(BCrypt.checkpw("password1", rows.getString(4)));
        assertTrue(rows.next());
        assertEquals("Bea", rows.getString(1));
        assertTrue(BCrypt.checkpw("password2", rows.getString(4)));
        assertFalse(rows.next());
    }

    @Test
    void registerRefusesEachFaultWithItsOwnMessageAndWritesNothing() throws Exception {
        // Before fix, the database error text reaches the player behind the prefix, not a config
        // message.
        assertEquals(List.of(told("Unknown column 'uuid' in 'WHERE'")), as(ALEX, "/register register alex@example.org alex@example.org password1 password1"));
        registerAlex();
        // A player with an account is refused even with a new email.
        assertEquals(List.of(say("locale_registered")), as(ALEX, "/register register other@example.org other@example.org password1 password1"));
        // Each row pairs otherwise valid arguments carrying one fault with the key of the message
        // expected for it.
        String[][] refusals = {
            {"alex@example.org alex@example.org password2 password2", "locale_emailused"},
            {"bea@example bea@example password2 password2", "locale_emailinvalid"},
            {"bea@example.org bea@example.com password2 password2", "locale_emailmatch"},
            {"bea@example.org bea@example.org short short", "locale_passinvalid"},
            {"bea@example.org bea@example.org password2 password3", "locale_passmatch"},
        };
        for (String[] refusal : refusals) {
            assertEquals(List.of(say(refusal[1])), as(BEA, "/register register " + refusal[0]));
        }
        // A forum account that was made on the website already has the name.
        db.createStatement().executeUpdate("INSERT INTO flarum_users (username, email, password) VALUES ('Bea', 'bea@web.org', 'x')");
        // The forum row holding the name makes the insert fail; the database's duplicate-key text
        // is shown verbatim.
        assertEquals(List.of(told("Duplicate entry 'Bea' for key 'username'")), as(BEA, "/register register bea@example.org bea@example.org password2 password2"));
        ResultSet count = query("SELECT COUNT(*) FROM flarum_users");
        count.next();
        // Alex's row and the inserted Bea row: no refused attempt added one.
        assertEquals(2, count.getInt(1));
    }

    @Test
    void updateRenamesTheAccountAfterTheNamesService() throws Exception {
        assertEquals(List.of(told("Unknown column 'uuid' in 'WHERE'")), as(ALEX, "/register update"));
        registerAlex();
        // Alex's current name has an account, so nothing changes but the reply is updated.
        assertEquals(List.of(say("locale_yesIGN"), say("locale_yesUUID"), say("locale_updated")), as(ALEX, "/register update"));
        db.createStatement().executeUpdate("INSERT INTO flarum_users (username, email, password) VALUES ('Alex3', 'alex3@web.org', 'x')");
        // Logging in as Alex3 with Alex's uuid gives the uuid a new name; renaming collides with
        // the inserted Alex3 row.
        assertEquals(List.of(say("locale_noIGN"), say("locale_yesUUID"), told("Duplicate entry 'Alex3' for key 'username'")), as("Alex3 " + ALEX_UUID, "/register update"));
        // Bea has no account by name or by uuid, so she gets only the help hint.
        assertEquals(List.of(say("locale_noIGN"), say("locale_noUUID"), say("locale_help")), as(BEA, "/register update"));
        assertEquals(List.of(say("locale_noIGN"), say("locale_yesUUID"), say("locale_successupdate")), as("Alex2 " + ALEX_UUID, "/register update"));

        ResultSet names = query("SELECT username FROM flarum_users");
        assertTrue(names.next());
        // Alex's row now holds the latest name from the names service.
        assertEquals("Alex2", names.getString(1));
    }
}
