/*
 * Formats chat lines using group formats chosen by permission, and runs a chat-driven wizard for
 * adding new groups. onEnable calls init, which loads config.yml (the enabled and debug switches)
 * and formats.yml (group name to format), then registers the listener only when enabled is true.
 * In onChat a player's message takes the format of the last group whose ccf.<group> permission
 * they hold. The addgroup command instead gives one sender a three-step dialogue (name, format,
 * confirm) kept in the addparam fields, which exit, "no" or onQuit reset. On confirm addnewgroup
 * writes formats.yml, and reload reruns init.
 */
package braviria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BraviRia extends JavaPlugin implements Listener {
    /**
     * Shared server logger; all plugin messages are tagged by hand with a [BraviRia] or
     * [BraviRiaDebug] prefix.
     */
    public static final Logger _log = Logger.getLogger("Minecraft");
    /**
     * Loaded from config.yml by init; only global.enabled and global.debug are read from it.
     */
    private FileConfiguration config;
    /**
     * Loaded from formats.yml; each top-level key is a group name with a format child, e.g.
     * vip.format: "&4%p&f: %m".
     */
    private FileConfiguration base;
    /**
     * True while a group-creation dialogue is open; only one dialogue can run at a time, and
     * addgroup refuses a second sender while it is set.
     */
    private Boolean addparam = false;
    /**
     * Dialogue step: 0 waits for the group name, 1 for the format, 2 for the yes/no confirmation;
     * reset to 0 whenever the dialogue ends.
     */
    private Integer addparamstep = 0;
    /**
     * The sender running the dialogue, compared by reference with chat and quit event players;
     * null when no dialogue is open.
     */
    private CommandSender addparamuser;
    /**
     * Name entered at step 0, kept until confirmation at step 2 passes it to addnewgroup.
     */
    private String groupname;
    /**
     * Format entered at step 1 of the dialogue; onChat's formatting branch uses its own local
     * variable of the same name, not this field.
     */
    private String format;
    /**
     * Both start null and are unboxed in if conditions, so init must run before either is read.
     */
    private Boolean enabled;
    private Boolean debug;
    
    public void onEnable() {            
        _log.info("[BraviRia] Starting plugin");
        init();
        
        // debug is read here only after init has set it from config.
        if(debug) {
            _log.warning("[BraviRiaDebug] Debug enabled. To disable edit config");
        }
        // The listener is registered only when enabled is true at startup; a later reload that
        // changes enabled neither registers nor unregisters the handlers.
        if(enabled) {
            _log.info("[BraviRia] Starting formatting you chat");
            Bukkit.getPluginManager().registerEvents(this, this);
        }
    }
 
    public void onDisable() {
        if(enabled) {
            _log.info("[BraviRia] Chat formating disabled");
        }
        _log.info("[BraviRia] Goodbye");
    }
	
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
            // Ops are stripped of op for the duration of the command so hasPermission reflects
            // explicitly granted permissions rather than op's implicit ones; the name check leaves
            // the console untouched.
            Boolean op = false;
            if(sender.isOp() && !sender.getName().equals("CONSOLE")){
                op = true;
                if(debug) {
                    _log.info("[BraviRiaDebug] Player is op. Disabling op (for a bit).");
                }
                sender.setOp(false);
            }
            // Permission failure still reaches the op-restore step below, so the sender never
            // stays de-opped.
            if (sender.hasPermission("ccf.commands")){
                if (command.getName().equalsIgnoreCase("braviria") || command.getName().equalsIgnoreCase("ccf")) {
                    if(args.length > 0) {
                        if(args[0].equalsIgnoreCase("reload")) {
                             // These checks use the debug and enabled values from before init; the
                             // check after init uses the newly loaded ones.
                             if(debug && enabled) {
                                _log.info("[BraviRiaDebug] Chat formating disabled");
                                _log.info("[BraviRiaDebug] Reading config(config.yml)");
                            }
                            init();
                            sender.sendMessage(ChatColor.GREEN + "[CCF] Plugin reloaded");
                            if(debug && enabled) {
                               _log.info("[BraviRiaDebug] Chat formating enabled");
                           }
                           _log.info("[BraviRia] Configuration and Database reloaded by " + sender.getName());
                        } else if(args[0].equalsIgnoreCase("addgroup")) {
                            if(debug) { _log.info("[BraviRiaDebug] " + sender.getName() + " creating new group"); } 
                            // The lock is global: while one sender is in the dialogue, every other
                            // sender's addgroup is refused until exit, "no", confirmation, a
                            // duplicate name or the creator quitting clears it.
                            if(addparam) {
                                sender.sendMessage(ChatColor.GREEN  + "[CCF] Another user is currently creating group.");
                                sender.sendMessage(ChatColor.RED + "Please wait until end of another creation.");
                            } else {
                                sender.sendMessage(ChatColor.GREEN + "[CCF] Group creation started");
                                sender.sendMessage(ChatColor.WHITE + "To leave group creation type \"exit\"");
                                sender.sendMessage(ChatColor.WHITE + "Type new group name:");
                                addparam = true;
                                // From here on this sender's chat lines are consumed by the
                                // dialogue branch of onChat instead of being broadcast.
                                addparamuser = sender;                     
                            }
                        } else {
                            sender.sendMessage(ChatColor.GREEN + "[CCF] Unknown command");
                        }
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "[CCF] Commands:");
                        sender.sendMessage(ChatColor.WHITE + "/ccf addgroup - Create new format group");
                        sender.sendMessage(ChatColor.WHITE + "/ccf reload - reload config and database");
                    }
                }  
            }  else {
                sender.sendMessage(ChatColor.RED + "You don't have permission.");
            }
            // Restores op only if it was removed above, returning the sender to their earlier
            // state.
            if(op) {
                op = false;
                sender.setOp(true);
                if(debug) {
                    _log.info("[BraviRiaDebug] Player is op. Restoring old state.");
                }
            }
        // Always true, so Bukkit never prints the command's usage text, even for unknown
        // subcommands.
        return true;
    }
    
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Frees the dialogue lock when its owner leaves, so another sender can start addgroup.
        if(addparam && addparamuser == event.getPlayer()) {
                addparam = false;
                addparamstep = 0;
                addparamuser = null;
                if(debug) { _log.info("[BraviRiaDebug] " + event.getPlayer().getName() + " kicked from group creator"); } 
            }
    }
    
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) throws IOException {        
        // A player who is not the dialogue owner gets formatted chat; when no dialogue is open
        // addparamuser is null, so every player takes this branch.
        if(enabled && addparamuser != event.getPlayer()) {
            Boolean op = false;
            // Op is removed while permissions are checked so an op matches only groups granted
            // explicitly, not every ccf.<group> through op; it is restored after formatting.
            if(event.getPlayer().isOp()){
                op = true;
                event.getPlayer().setOp(false);
                    if(debug) {
                        _log.info("[BraviRiaDebug] Player is op. Disabling op (for a bit).");
                    }
            }
            if(debug) {
                _log.info("[BraviRiaDebug] Requested message formating");
                _log.info("[BraviRiaDebug] Determining format");
            }
            // Group names come from the key set's string form: keys {vip, admin} give "[vip,
            // admin]", the brackets are cut off and splitting on ", " yields ["vip", "admin"]. An
            // empty formats.yml gives "[]", hence one empty name and a check of the bare
            // permission "ccf.".
            String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
            String format = "%p: %m";
            Integer i = 0;
            // Every group is checked in key order and a later match overwrites an earlier one. A
            // player holding several ccf.<group> permissions gets the last matching group's
            // format; a group with no format keeps the one before. With no match the default
            // "%p: %m" stays.
            while(i < groups.length){
                if (event.getPlayer().hasPermission("ccf." + groups[i])) {
                    if(debug) {
                        _log.info("[BraviRiaDebug] Group " + groups[i]);
                    }
                    // Passing the current format as the default means a matching group without a
                    // format child keeps the earlier result.
                    format = base.getString(groups[i] + ".format", format);
                }
                i++;
            }
            if(debug) {
                _log.info("[BraviRiaDebug] Replacing variables");
            }
            // '%' in the message is escaped so the text is not read as a format specifier
            String formattedtext = format.replace("%p", event.getPlayer().getName()).replace("%m", event.getMessage().replace("%", "%%")).replace("&", String.valueOf(ChatColor.COLOR_CHAR));
            // The whole line is baked into the event's format string, which Bukkit then renders
            // for every recipient.
            event.setFormat(formattedtext);
            if(op) {
                op = false;
                event.getPlayer().setOp(true);
                if(debug) {
                    _log.info("[BraviRiaDebug] Player is op. Restoring old state.");
                }
            }
            if(debug) {
                _log.info("[BraviRiaDebug] Message formated");
            }
        } else if(addparam && addparamuser == event.getPlayer()) {
            event.setCancelled(true);
            // "exit" is matched exactly and case-sensitively, and it works at any step.
            if(event.getMessage().equals("exit")) {
                addparam = false;
                addparamstep = 0;
                addparamuser.sendMessage(ChatColor.GREEN + "Creation canceled");
                addparamuser = null;
                if(debug) { _log.info("[BraviRiaDebug] " + event.getPlayer().getName() + " exit from group creator"); } 
            } else if(addparamstep == 0) {
                // The name is taken verbatim; as '.' is the configuration path separator, a name
                // like "a.b" is stored nested under "a".
                groupname = event.getMessage();
                // An existing top-level section with this name ends the whole dialogue rather than
                // asking again.
                if(base.isConfigurationSection(groupname)) {
                    addparam = false;
                    addparamstep = 0;
                    addparamuser.sendMessage(ChatColor.RED + "Group is already created, meybe you should try another name? Disabling group creator.");
                    addparamuser = null;
                    if(debug) { _log.info("[BraviRiaDebug] " + event.getPlayer().getName() + " kicked from group creator!"); }                 
                } else {
                    addparamuser.sendMessage(ChatColor.GREEN + "Color's codes:");
                    addparamuser.sendMessage(ChatColor.WHITE + "&0 - " + ChatColor.BLACK         + "Black");
                    addparamuser.sendMessage(ChatColor.WHITE + "&1 - " + ChatColor.DARK_BLUE     + "Dark Blue");
                    addparamuser.sendMessage(ChatColor.WHITE + "&2 - " + ChatColor.DARK_GREEN    + "Dark Green");
                    addparamuser.sendMessage(ChatColor.WHITE + "&3 - " + ChatColor.DARK_AQUA     + "Dark Aqua");
                    addparamuser.sendMessage(ChatColor.WHITE + "&4 - " + ChatColor.DARK_RED      + "Dark Red");
                    addparamuser.sendMessage(ChatColor.WHITE + "&5 - " + ChatColor.DARK_PURPLE   + "Dark Purple");
                    addparamuser.sendMessage(ChatColor.WHITE + "&6 - " + ChatColor.GOLD          + "Gold");
                    addparamuser.sendMessage(ChatColor.WHITE + "&7 - " + ChatColor.GRAY          + "Gray");
                    addparamuser.sendMessage(ChatColor.WHITE + "&8 - " + ChatColor.DARK_GRAY     + "Dark Gray");
                    addparamuser.sendMessage(ChatColor.WHITE + "&9 - " + ChatColor.BLUE          + "Blue");
                    addparamuser.sendMessage(ChatColor.WHITE + "&a - " + ChatColor.GREEN         + "Green");
                    addparamuser.sendMessage(ChatColor.WHITE + "&b - " + ChatColor.AQUA          + "Aqua");
                    addparamuser.sendMessage(ChatColor.WHITE + "&c - " + ChatColor.RED           + "Red");
                    addparamuser.sendMessage(ChatColor.WHITE + "&d - " + ChatColor.LIGHT_PURPLE  + "Light Purple");
                    addparamuser.sendMessage(ChatColor.WHITE + "&e - " + ChatColor.YELLOW        + "Yellow");
                    addparamuser.sendMessage(ChatColor.WHITE + "&f - " + ChatColor.WHITE         + "White");
                    addparamuser.sendMessage(ChatColor.GREEN + "Type message format, where %p - player name and %m -  message");
                    addparamuser.sendMessage(ChatColor.GREEN + "Use color code before part where you want to set color");
                    addparamuser.sendMessage(ChatColor.GREEN + "Notice: Color will be changed from the current");
                    addparamuser.sendMessage(ChatColor.GREEN + "color code to the next color code");
                    addparamuser.sendMessage(ChatColor.GREEN + "Example: &4%p&f: %m");
                    addparamstep++;
                }
            } else if(addparamstep == 1) {                
                addparamuser.sendMessage("Example:");
                // Stored in the field so step 2 can save it; the preview substitutes sample text
                // and converts '&' codes exactly as onChat will.
                format = event.getMessage();
                addparamuser.sendMessage(format.replace("%p", "Nickname").replace("%m", "Message").replace("&", String.valueOf(ChatColor.COLOR_CHAR)));
                addparamuser.sendMessage("Continue: Type yes or no");
                addparamstep++;                
            } else if(addparamstep == 2) {
                // Answers are case-insensitive; anything other than yes or no is cancelled and
                // ignored, leaving the step at 2 until a valid reply arrives.
                if(event.getMessage().toLowerCase().equals("no")) {
                    addparam = false;
                    addparamstep = 0;
                    addparamuser.sendMessage(ChatColor.GREEN + "Creation canceled");
                    addparamuser = null;
                    if(debug) { _log.info("[BraviRiaDebug] " + event.getPlayer().getName() + " leaving group creator"); }                     
                } else if(event.getMessage().toLowerCase().equals("yes")) {
                    // Saving happens before the lock is released, and an IOException from the save
                    // escapes the handler and skips the reset below.
                    addnewgroup(groupname, format);
                    if(debug) { 
                        _log.info("[BraviRiaDebug] " + event.getPlayer().getName() + " created group");
                        _log.info("[BraviRiaDebug] Group name: " + groupname);
                        _log.info("[BraviRiaDebug] Group format: " + format);
                    } 
                    addparamuser.sendMessage(ChatColor.GREEN + "Group added succesfully");
                    addparamuser.sendMessage(ChatColor.GOLD + "Add this permission to group or player,");
                    addparamuser.sendMessage(ChatColor.GOLD + "that needs to be formated:");
                    // A new group takes effect only for players granted this permission; onChat
                    // reads group names from base, which addnewgroup has already updated.
                    addparamuser.sendMessage(ChatColor.GOLD + "ccf." + groupname);
                    addparam = false;
                    addparamstep = 0;
                    addparamuser = null;                    
                }
            }
        }
    }
    
    /**
     * Writes the group into the in-memory base and saves the whole of base to formats.yml, so the
     * new group applies to chat without a reload.
     */
    private void addnewgroup(String groupname, String format) throws IOException{
        // createPath builds the path section under the root before set stores the format string; a
        // failed save throws IOException back to onChat.
        FileConfiguration.createPath(base.getConfigurationSection(""), groupname + ".format");
        base.set(groupname + ".format", format);
        base.save(getDataFolder() + "/formats.yml");
    }
    
    /**
     * Reads config.yml and formats.yml into config and base and sets enabled and debug; onEnable
     * and the reload command both call it.
     */
    private void init() {
        //Config load
        config = getConfig();
        // A missing config.yml is created by saving the current, possibly empty, configuration,
        // then reloaded; other load errors are logged and loading goes on with whatever was read.
        try {
            config.load(this.getDataFolder() + "/config.yml");
        } catch (FileNotFoundException e) {
            // Logged unconditionally, since debug is not yet known on the first run.
            _log.info("[BraviRiaDebug] Config not found. Creating...");
            try {
                config.save(this.getDataFolder() + "/config.yml");
            } catch (IOException ex) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config", ex);
            }
            try {
                config.load(this.getDataFolder() + "/config.yml");
            } catch (FileNotFoundException ex) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvalidConfigurationException ex) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (IOException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config", ex);
        }
        // Missing keys are filled and saved before they are read, so enabled and debug always have
        // a value after this.
        checkconfig();
        // The defaults here match those checkconfig writes, enabled true and debug false.
        enabled = config.getBoolean("global.enabled", true);
        debug = config.getBoolean("global.debug", false);        
        
        //Base load
        base = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "formats.yml"));
        try {
            base.load(this.getDataFolder() + "/formats.yml");
        } catch (FileNotFoundException ex) {
            try {
                _log.info("[BraviRiaDebug] Base not found. Creating...");
                // Saving an empty base creates an empty formats.yml, so onChat then sees no groups
                // and uses the default "%p: %m".
                base.save(this.getDataFolder() + "/formats.yml");
            } catch (IOException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base", ex1);
            }
            try {
                base.load(this.getDataFolder() + "/formats.yml");
            } catch (FileNotFoundException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex1);
            } catch (IOException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex1);
            } catch (InvalidConfigurationException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base", ex);
        }
        
        // debug now holds the freshly loaded value.
        if(debug) {
            _log.info("[BraviRiaDebug] Initialization complete");
        }
    }
    
    /**
     * Adds global.enabled = true and global.debug = false when absent, keeping present values, and
     * saves config.yml each time so the file holds both keys for editing.
     */
    private void checkconfig() {
        if(!config.isSet("global.enabled")){
            config.set("global.enabled", true);
        }
        if(!config.isSet("global.debug")){
            config.set("global.debug", false);
        }
        try {
            config.save(this.getDataFolder() + "/config.yml");
        } catch (IOException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
