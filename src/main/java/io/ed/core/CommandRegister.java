/*
 * Handles the register command, which links a player's Minecraft identity to a row in a MySQL
 * forum users table, keyed on the player's dashed UUID. Each call reads the connection settings
 * and the chat messages from the plugin config, then picks a branch from the first argument and
 * the player's permissions; flarum.basic is needed before any branch runs. Setup adds the uuid
 * column if it is absent, update renames the row using a name history fetched from a profile
 * service, and register inserts a new row holding a bcrypt hash. Each database step opens its own
 * connection, so nothing is kept between calls.
 */
package io.ed.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Bukkit calls onCommand for the command this executor is bound to. The instance holds only the
 * plugin reference, and every other value is read again from the plugin's config on each call
 * rather than kept in fields.
 */
public class CommandRegister implements CommandExecutor {

    /**
     * Owning plugin, used only for getConfig() lookups of connection settings, the names URL and
     * message texts.
     */
    public Main plugin;

    public CommandRegister(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text; wrong arguments
     * and errors are answered with chat messages instead.
     */
    public boolean onCommand(CommandSender sender, Command cmd,
                             String label, String[] args) {
        String dbURL = "jdbc:mysql://" + plugin.getConfig().getString("host");
        String uName = plugin.getConfig().getString("user");
        String uPass = plugin.getConfig().getString("pass");
        // These three hold COUNT(*) results as strings; each is filled by a query before
        // Integer.parseInt turns it into the number the branches test against 0 and 1.
        String uuidnamecheck = null;
        String uuidcheck = null;
        String emailcheck = null;

        // The console and command blocks have no UUID, and so no forum account to act on.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player p = (Player) sender;
        // Dashed 36-character UUID, the value bound in every uuid comparison, update and insert
        // below.
        String uuid = p.getUniqueId().toString();
        // Mojang's profile URL takes the UUID in its 32-character form, so the four dashes of the
        // 36-character string are removed. The dashed form uuid is still what gets stored in and
        // matched against the `uuid` column.
        String slimUUID = uuid.replace("-", "");
        // names_url is used as a prefix: the 32-character UUID and /names are appended with no
        // separator added. The response is read below as a JSON array of objects with a name
        // field.
        String uuidURL = plugin.getConfig().getString("names_url") + slimUUID + "/names";
        // Current in-game name, written to the username column on register and compared with it on
        // update.
        String name = p.getName();

        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

        String conprefix = plugin.getConfig().getString("locale_prefix");
        // translateAlternateColorCodes turns &-codes into Bukkit colour codes; the trailing space
        // separates the prefix from each message it is placed in front of.
        String prefix = ChatColor.translateAlternateColorCodes('&', conprefix) + " ";

        String conhelp = plugin.getConfig().getString("locale_help");
        String en_help = ChatColor.translateAlternateColorCodes('&', conhelp);

        String conh1 = plugin.getConfig().getString("help_line1");
        String helpline1 = ChatColor.translateAlternateColorCodes('&', conh1);

        String conh2 = plugin.getConfig().getString("help_line2");
        String helpline2 = ChatColor.translateAlternateColorCodes('&', conh2);

        String conh3 = plugin.getConfig().getString("help_line3");
        String helpline3 = ChatColor.translateAlternateColorCodes('&', conh3);

        String conh4 = plugin.getConfig().getString("help_line4");
        String helpline4 = ChatColor.translateAlternateColorCodes('&', conh4);

        String conah1 = plugin.getConfig().getString("ahelp_line1");
        String helpline1admin = ChatColor.translateAlternateColorCodes('&', conah1);

        String conah2 = plugin.getConfig().getString("ahelp_line2");
        String helpline2admin = ChatColor.translateAlternateColorCodes('&', conah2);

        String conah3 = plugin.getConfig().getString("ahelp_line3");
        String helpline3admin = ChatColor.translateAlternateColorCodes('&', conah3);

        String concreatingcolumn = plugin.getConfig().getString("locale_column");
        String en_creatingcolumn = ChatColor.translateAlternateColorCodes('&', concreatingcolumn);

        String conupdated = plugin.getConfig().getString("locale_updated");
        String en_alreadyupdated = ChatColor.translateAlternateColorCodes('&', conupdated);

        String conUUIDn = plugin.getConfig().getString("locale_noUUID");
        String en_noUUID = ChatColor.translateAlternateColorCodes('&', conUUIDn);

        String conUUIDy = plugin.getConfig().getString("locale_yesUUID");
        String en_yesUUID = ChatColor.translateAlternateColorCodes('&', conUUIDy);

        String conIGNn = plugin.getConfig().getString("locale_noIGN");
        String en_noIGN = ChatColor.translateAlternateColorCodes('&', conIGNn);

        String conIGNy = plugin.getConfig().getString("locale_yesIGN");
        String en_yesIGN = ChatColor.translateAlternateColorCodes('&', conIGNy);

        String consuccessu = plugin.getConfig().getString("locale_successupdate");
        String en_successupdate = ChatColor.translateAlternateColorCodes('&', consuccessu);

        String conregistered = plugin.getConfig().getString("locale_registered");
        String en_alreadyregistered = ChatColor.translateAlternateColorCodes('&', conregistered);

        String conemailused = plugin.getConfig().getString("locale_emailused");
        String en_emailused = ChatColor.translateAlternateColorCodes('&', conemailused);

        String conemailinvalid = plugin.getConfig().getString("locale_emailinvalid");
        String en_invalidemail = ChatColor.translateAlternateColorCodes('&', conemailinvalid);

        String conemailmatch = plugin.getConfig().getString("locale_emailmatch");
        String en_matchemail = ChatColor.translateAlternateColorCodes('&', conemailmatch);

        String coninvalidpass = plugin.getConfig().getString("locale_passinvalid");
        String en_invalidpass = ChatColor.translateAlternateColorCodes('&', coninvalidpass);

        String conpassmatch = plugin.getConfig().getString("locale_passmatch");
        String en_matchpass = ChatColor.translateAlternateColorCodes('&', conpassmatch);

        String consuccessr = plugin.getConfig().getString("locale_successregister");
        String en_successregister = ChatColor.translateAlternateColorCodes('&', consuccessr);

        String conlength = plugin.getConfig().getString("locale_invalidlength");
        String en_invalidlength = ChatColor.translateAlternateColorCodes('&', conlength);

        String connoperms = plugin.getConfig().getString("locale_nopermission");
        // Unlike the other messages, this one has the prefix folded in, so it is sent without
        // prefix + in front.
        String en_noperms = ChatColor.translateAlternateColorCodes('&', prefix + connoperms);


        // Schema change used by setup: a nullable uuid column of up to 100 characters placed after
        // suspend_until, which is room enough for the 36-character dashed UUID.
        String SQL_uuid = "ALTER TABLE `flarum_users` ADD `uuid` VARCHAR(100) NULL DEFAULT NULL AFTER `suspend_until`;";

        // These count queries drive every decision: 1 means one matching row, 0 means none. Player
        // input is bound through the ? placeholders as parameters.
        String SQL_uuidnamecheck = "SELECT COUNT(*) from `flarum_users` where `uuid` = ? AND `username` = ?";
        String SQL_uuidcheck = "SELECT COUNT(*) from `flarum_users` where `uuid` = ?";
        String SQL_emailcheck = "SELECT COUNT(*) from `flarum_users` where `email` = ?";
        // Renames whichever row holds this UUID; it runs only after the uuid check has counted
        // exactly one row.
        String SQL_update = "UPDATE `flarum_users` SET `username` = ? WHERE `uuid` = ?";
        
        // The insert is split in two so a middle section can be joined between the halves. The
        // full statement has four ? marks, for username, email, password and uuid, with
        // is_activated and both counters fixed at '0' and the other columns NULL.
        String SQL_register1 = "INSERT INTO `flarum_users` (`id`, `username`, `email`, `is_activated`, `password`, `bio`, `avatar_path`, `preferences`, `join_time`, `last_seen_time`, `read_time`, `notifications_read_time`, `discussions_count`, `comments_count`, `flags_read_time`, `suspend_until`, `uuid`) VALUES (NULL, ?, ";
        String SQL_register2 = ", NULL, NULL, NULL, NULL, NULL, NULL, NULL, '0', '0', NULL, NULL, ?)";
        
        // flarum.basic gates the whole command; without it the player receives only the
        // no-permission message.
        if(p.hasPermission("flarum.basic")) {
            // One-word subcommands are matched ignoring case. Any other single word falls through
            // to the invalid-length and help messages further down.
            if (args.length == 1 && (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("admin") || args[0].equalsIgnoreCase("fix") || args[0].equalsIgnoreCase("setup") || args[0].equalsIgnoreCase("update"))) {

                if (args[0].equalsIgnoreCase("help")) {

                    if(p.hasPermission("flarum.help")) {

                        // Each of the four help lines gets the prefix; their text comes entirely
                        // from config.
                        p.sendMessage(prefix + helpline1);
                        p.sendMessage(prefix + helpline2);
                        p.sendMessage(prefix + helpline3);
                        p.sendMessage(prefix + helpline4);
                    }
                    else if(!p.hasPermission("flarum.help") || p.hasPermission("-flarum.help")) {
                        p.sendMessage(en_noperms);
                    }
                } else if (args[0].equalsIgnoreCase("admin")) {

                    if (p.hasPermission("flarum.adminhelp")) {

                        p.sendMessage(prefix + helpline1admin);
                        p.sendMessage(prefix + helpline2admin);
                        p.sendMessage(prefix + helpline3admin);

                    } else if (!p.hasPermission("flarum.adminhelp") || p.hasPermission("-flarum.adminhelp")) {
                        p.sendMessage(en_noperms);
                    }

                } else if (args[0].equalsIgnoreCase("fix") || args[0].equalsIgnoreCase("setup")) {

                    // fix and setup are two names for the same step.
                    if (p.hasPermission("flarum.fix")) {

                        try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {
                            DatabaseMetaData md = con.getMetaData();
                            // The column is looked up through metadata first, so running setup
                            // again skips the ALTER instead of trying to add a column that already
                            // exists.
                            ResultSet rs = md.getColumns(null, null, "flarum_users", "uuid");

                            if (!rs.next()) {
                                Statement stmt = con.createStatement();
                                stmt.executeUpdate(SQL_uuid);
                            }
                            // This message is sent whether the column was just added or was
                            // already there.
                            p.sendMessage(prefix + en_creatingcolumn);

                        } catch (SQLException err) {
                            // Failures in setup are reported to the player in chat. Other branches
                            // also print theirs to the console, and go no further.
                            p.sendMessage(prefix + err.getMessage());
                        }
                    } else if (!p.hasPermission("flarum.fix") || p.hasPermission("-flarum.fix")) {
                        p.sendMessage(en_noperms);
                    }
                } else if (args[0].equalsIgnoreCase("update")) {

                    if (p.hasPermission("flarum.update")) {

                        try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {
                            // The first test looks for one row where both uuid and username match
                            // this player, which means there is nothing to change.
                            PreparedStatement stmt = con.prepareStatement(SQL_uuidnamecheck);
                            stmt.setString(1, uuid);
                            stmt.setString(2, name);
                            ResultSet rs = stmt.executeQuery();

                            if (rs.next()) {

                                // COUNT(*) with no grouping returns one row, so rs.next() is true
                                // whenever the query succeeds; getString reads the count as text.
                                uuidnamecheck = rs.getString(1);
                            }

                        } catch (SQLException err) {
                            System.out.println(err.getMessage());
                            p.sendMessage(prefix + err.getMessage());
                            return true;
                        }

                        // Counts other than 0 or 1 match neither branch below, and the player then
                        // gets no further reply.
                        int uuidnamecheckp = Integer.parseInt(uuidnamecheck);

                        // Check IGN and UUID Match

                        if (uuidnamecheckp == 1) {



                            p.sendMessage(prefix + en_yesIGN);
                            p.sendMessage(prefix + en_yesUUID);
                            sender.sendMessage(prefix + en_alreadyupdated);

                        } else if (uuidnamecheck.equalsIgnoreCase("0")) {

                        // Reaching here means no row pairs this UUID with the current name, so the
                        // UUID alone is checked next.
                        sender.sendMessage(prefix + en_noIGN);

                            // Check only UUID Match

                            try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {
                                PreparedStatement stmt = con.prepareStatement(SQL_uuidcheck);
                                stmt.setString(1, uuid);
                                ResultSet rs = stmt.executeQuery();

                                if (rs.next()) {
                                    uuidcheck = rs.getString(1);
                                }

                            } catch (SQLException err) {
                                System.out.println(err.getMessage());
                                p.sendMessage(prefix + err.getMessage());
                                return true;
                            }

                            // As above, only 0 and 1 lead to a reply; 0 means the player has no
                            // row, and 1 means the row exists under an older name.
                            int uuidcheckp = Integer.parseInt(uuidcheck);

                            // UUID Not Matching

                            if (uuidcheckp == 0) {

                            // No row holds this UUID, so the player has never registered and is
                            // pointed to the help text.
                            sender.sendMessage(prefix + en_noUUID);
                            sender.sendMessage(prefix + en_help);

                            } else if (uuidcheckp == 1) {

                                // UUID Matches

                                  sender.sendMessage(prefix + en_yesUUID);

                                // If uuid-to-ign doesn't match, replace username with api variable

                                try (InputStream in = new URL(uuidURL).openStream()) {
                                    // The response is expected to be a JSON array such as
                                    // [{"name":"Old"},{"name":"New"}]; names are collected in
                                    // array order, and the loop below takes the last one as the
                                    // current name.
                                    String json = IOUtils.toString(in);
                                    IOUtils.closeQuietly(in);
                                    JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
                                    List<String> names = new ArrayList<String>();

                                    for (JsonElement jsonElement : jsonArray) {
                                        names.add(jsonElement.getAsJsonObject().get("name").getAsString());
                                    }

                                    // The loop acts only when i equals names.size(), so only the
                                    // last array entry is used. With three names, i reaches 3, and
                                    // names.get(2) becomes the new forum username.
                                    for (int i = 0; i <= names.size(); i++) {

                                        if (i == names.size()) {
                                            String lastign = names.get(i - 1);

                                            try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {

                                                // Sets username to that last name on the row holding
                                                // this UUID.
                                                PreparedStatement stmt = con.prepareStatement(SQL_update);
                                                stmt.setString(1, lastign);
                                                stmt.setString(2, uuid);
                                                stmt.executeUpdate();

                                            } catch (SQLException err) {
                                                System.out.println(err.getMessage());
                                                p.sendMessage(prefix + err.getMessage());
                                                return true;
                                            }

                                            sender.sendMessage(prefix + en_successupdate);

                                        }
                                    }


                                } catch (IOException err) {
                                    // A failed lookup is printed to the console only. The player
                                    // has already seen the UUID-found message and gets no update
                                    // confirmation.
                                    System.out.println(err.getMessage());
                                }
                                // This branch returns early, as does every failed query. Every
                                // other path reaches the final return true.
                                return true;
                            }
                        }
                    } else if (!p.hasPermission("flarum.update") || p.hasPermission("-flarum.update")) {
                                p.sendMessage(en_noperms);
                    }
                }
            } else if (args.length == 5 && args[0].equalsIgnoreCase("register") && p.hasPermission("flarum.register")) {

                // Register expects register <email> <email again> <password> <password again>,
                // read as args[1] to args[4].
                if (p.hasPermission("flarum.register")) {

                    try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {
                        // A UUID already on a row blocks a second registration, whatever email is
                        // given.
                        PreparedStatement stmt = con.prepareStatement(SQL_uuidcheck);
                        stmt.setString(1, uuid);
                        ResultSet rs = stmt.executeQuery();

                        if (rs.next()) {
                            uuidcheck = rs.getString(1);
                        }

                    } catch (SQLException err) {
                        System.out.println(err.getMessage());
                        p.sendMessage(prefix + err.getMessage());
                        return true;
                    }

                    int uuidcheckp = Integer.parseInt(uuidcheck);

                    // UUID found on forum

                    if (uuidcheckp == 1) {

                        p.sendMessage(prefix + en_alreadyregistered);

                    } else if (uuidcheckp == 0) {

                        try (Connection con = DriverManager.getConnection(dbURL, uName, uPass)) {
                            // The email is bound exactly as typed, before any format checks run,
                            // to see whether a row already uses it.
                            PreparedStatement stmt = con.prepareStatement(SQL_emailcheck);
                            stmt.setString(1, args[1]);
                            ResultSet rs = stmt.executeQuery();

                            if (rs.next()) {
                                emailcheck = rs.getString(1);
                            }

                        } catch (SQLException err) {
                            System.out.println(err.getMessage());
                            p.sendMessage(prefix + err.getMessage());
                            return true;
                        }

                        // The remaining checks run in a fixed order (email format, email
                        // confirmation, password length, password confirmation), and the first
                        // failure sends its message and stops.
                        int emailcheckp = Integer.parseInt(emailcheck);

                        // Check if email is used already

                        if (emailcheckp == 1) {

                            sender.sendMessage(prefix + en_emailused);

                        } else if (emailcheckp == 0) {

                            // Check if emails are valid (in sync) and correct pattern

                    if (!args[1].toLowerCase().matches(regex)) {

                                // The format test runs on the lowercased address, so capital
                                // letters never cause a rejection.
                                p.sendMessage(prefix + en_invalidemail);

                            } else if (args[1].toLowerCase().matches(regex)) {

                                if (!args[1].equalsIgnoreCase(args[2])) {

                                    p.sendMessage(prefix + en_matchemail);

                                } else if (args[1].equalsIgnoreCase(args[2])) {

                                    // Check password length

                                    int length = args[3].length();

                                    // Eight characters is the minimum: abcdefg (7) is refused and
                                    // abcdefgh (8) passes.
                                    if (length < 8) {

                                        p.sendMessage(prefix + en_invalidpass);

                                    } else if (length >= 8) {

                                        // Check if passwords match

                                        if (!args[3].equals(args[4])) {

                                            // The two passwords are compared exactly, so case
                                            // matters here, unlike the email check.
                                            p.sendMessage(prefix + en_matchpass);

                                        } else if (args[3].equals(args[4])) {

                                            // gensalt() uses its default cost, and hashpw embeds
                                            // the salt in the returned string, so only that one
                                            // string is stored.
                                            String pass = BCrypt.hashpw(args[3], BCrypt.gensalt());
                                            String email = args[1];

                                            try (Connection newcon = DriverManager.getConnection(dbURL, uName, uPass)) {

                                                // With the middle section joined in, the four
                                                // parameters in order are name, email, pass and
                                                // uuid, as bound below.
                                                PreparedStatement newstmt = newcon.prepareStatement(SQL_register1 + "?, '0', ?" + SQL_register2);
                                                newstmt.setString(1, name);
                                                newstmt.setString(2, email);
                                                newstmt.setString(3, pass);
                                                newstmt.setString(4, uuid);
                                                newstmt.executeUpdate();

                                            } catch (SQLException err) {
                                                System.out.println(err.getMessage());
                                                p.sendMessage(prefix + err.getMessage());
                                                return true;
                                            }

                                            // Sent only once the insert has succeeded, because any
                                            // SQL failure returns early above.
                                            p.sendMessage(prefix + en_successregister);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (!p.hasPermission("flarum.register") || p.hasPermission("-flarum.register")) {
                    p.sendMessage(en_noperms);
                }
            } else  if (args.length >= 5) {
                // Each remaining argument count gets the same two messages. For example, a
                // five-word command not starting with register, or a five-word register from a
                // player without flarum.register, ends here.
                p.sendMessage(prefix + en_invalidlength);
                p.sendMessage(prefix + en_help);
            } else  if (args.length < 5 && args.length >= 1) {
                p.sendMessage(prefix + en_invalidlength);
                p.sendMessage(prefix + en_help);
            } else  if (args.length == 0) {
                p.sendMessage(prefix + en_invalidlength);
                p.sendMessage(prefix + en_help);
            } else  if (args.length == 1) {
                p.sendMessage(prefix + en_invalidlength);
                p.sendMessage(prefix + en_help);
            }
        }
             
        else if (!p.hasPermission("flarum.basic") || p.hasPermission("-flarum.basic")) {
        // Players without flarum.basic get only this message, whatever arguments they passed.
        p.sendMessage(en_noperms);
                    }
        return true;
    }
}
