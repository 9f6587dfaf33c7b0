/*
 * Decides whether each connecting player may log in, and gives the `/bwl` command for editing the
 * allow and deny lists. Permanent entries are lists of names, IP literals and UUIDs in the plugin
 * configuration, and each change is written to disk at once. Temporary entries live in two
 * in-memory maps of expiry times. Each temporary entry also has a scheduled task that deletes it
 * when it expires. The maps are written under `temporary.*` when the plugin is disabled and read
 * back, with tasks rescheduled, when it is enabled. Login checks read the maps and the
 * configuration lists directly on every attempt.
 */
package org.minelix.betterWL

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerLoginEvent
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask

/**
 * The class is the plugin, its own event listener and its own command executor, all wired up in
 * onEnable. The `*Tasks` maps mirror the temporary maps key for key, so that removing an entry
 * early can also cancel its pending task.
 */
class BetterWL : JavaPlugin(), Listener {
    /**
     * Every lookup goes through this field. onEnable and the reload subcommand reassign it;
     * otherwise it would keep pointing at a configuration object that has been replaced.
     */
    private lateinit var config: FileConfiguration
    /**
     * Keys are the lowercased target text given to tempadd, stored without checking what kind of
     * target it is. Values are absolute expiry times in epoch milliseconds, not durations.
     */
    private val temporaryWhitelist = ConcurrentHashMap<String, Long>()
    private val temporaryBlacklist = ConcurrentHashMap<String, Long>()
    /**
     * Holds at most one pending removal task per key. A later tempadd or tempdel uses it to cancel
     * the earlier task.
     */
    private val whitelistTasks = ConcurrentHashMap<String, BukkitTask>()
    private val blacklistTasks = ConcurrentHashMap<String, BukkitTask>()

    override fun onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists yet, and
        // getConfig then loads whatever file is present.
        saveDefaultConfig()
        config = getConfig()

        // Defaults are written only when `whitelist.enabled` is absent. A file that has that key
        // but lacks others keeps its gaps: getStringList then returns an empty list, and message
        // lookups fall back to the literal strings used at each call site.
        if (!config.contains("whitelist.enabled")) {
            config.set("whitelist.enabled", false)
            config.set("whitelist.players", ArrayList<String>())
            config.set("whitelist.ips", ArrayList<String>())
            config.set("whitelist.uuids", ArrayList<String>())
            config.set("blacklist.players", ArrayList<String>())
            config.set("blacklist.ips", ArrayList<String>())
            config.set("blacklist.uuids", ArrayList<String>())
            config.set("messages.prefix", "&8[&bBetterWL&8] &r")
            config.set("messages.whitelist-kick", "&cYou are not whitelisted on this server!")
            config.set("messages.blacklist-kick", "&cYou are blacklisted from this server!")
            saveConfig()
        }

        // registerEvents connects onPlayerLogin, and the executor routes `/bwl` to onCommand. If
        // plugin.yml does not declare `bwl`, getCommand returns null and the safe call skips
        // wiring without any error.
        server.pluginManager.registerEvents(this, this)
        getCommand("bwl")?.executor = this
        // This must run after `config` is assigned, because it reads the lateinit field.
        loadTemporaryEntries()
        logger.info("BetterWL has been enabled!")
    }

    override fun onDisable() {
        // The temporary entries are copied into the configuration before saveConfig so that they
        // reach the file. Saving first would write the file without them.
        saveTemporaryEntries()
        saveConfig()
        logger.info("BetterWL has been disabled!")
    }

    /**
     * Expiries are stored as epoch milliseconds. Entries already past their expiry are skipped, so
     * the next save drops them from the file. Each surviving entry gets a fresh removal task for
     * its remaining time. Keys are read deeply, because a dotted key such as an IP is saved as
     * nested sections; the sections on the way read as 0 and are skipped like expired entries.
     */
    private fun loadTemporaryEntries() {
        if (config.contains("temporary.whitelist")) {
            config.getConfigurationSection("temporary.whitelist")?.getKeys(true)?.forEach { key ->
                val expiry = config.getLong("temporary.whitelist.$key")
                if (expiry > System.currentTimeMillis()) {
                    temporaryWhitelist[key] = expiry
                    scheduleWhitelistRemoval(key, expiry)
                }
            }
        }
        if (config.contains("temporary.blacklist")) {
            config.getConfigurationSection("temporary.blacklist")?.getKeys(true)?.forEach { key ->
                val expiry = config.getLong("temporary.blacklist.$key")
                if (expiry > System.currentTimeMillis()) {
                    temporaryBlacklist[key] = expiry
                    scheduleBlacklistRemoval(key, expiry)
                }
            }
        }
    }

    private fun saveTemporaryEntries() {
        // The section is cleared before rewriting, so keys that expired or were removed with
        // tempdel during the run do not survive in the file. Only the maps' current contents are
        // written.
        config.set("temporary.whitelist", null)
        temporaryWhitelist.forEach { (key, expiry) ->
            config.set("temporary.whitelist.$key", expiry)
        }
        config.set("temporary.blacklist", null)
        temporaryBlacklist.forEach { (key, expiry) ->
            config.set("temporary.blacklist.$key", expiry)
        }
    }

    /**
     * The prefix is joined to the message before `&` codes are translated, so codes in both parts
     * become colours. If `messages.prefix` is missing, the literal default is used.
     */
    private fun formatMessage(message: String): String {
        val prefix = config.getString("messages.prefix") ?: "&8[&bBetterWL&8] &r"
        return ChatColor.translateAlternateColorCodes('&', prefix + message)
    }

    private fun scheduleWhitelistRemoval(identifier: String, expiryTime: Long) {
        // milliseconds to server ticks
        val delay = (expiryTime - System.currentTimeMillis()) / 50
        // For example, an expiry 60,000 ms ahead gives a delay of 1,200 ticks. Any earlier task
        // for the same key is cancelled first, so it cannot delete a renewed entry at the old
        // expiry time.
        whitelistTasks[identifier]?.cancel()
        // When the task fires, it removes both the entry and its own record in whitelistTasks,
        // leaving the two maps matched key for key.
        whitelistTasks[identifier] = Bukkit.getScheduler().runTaskLater(this, Runnable {
            temporaryWhitelist.remove(identifier)
            whitelistTasks.remove(identifier)
            logger.info("Temporary whitelist entry $identifier has expired")
        }, delay)
    }

    /**
     * This works the same way as scheduleWhitelistRemoval but on the blacklist maps.
     */
    private fun scheduleBlacklistRemoval(identifier: String, expiryTime: Long) {
        // milliseconds to server ticks
        val delay = (expiryTime - System.currentTimeMillis()) / 50
        blacklistTasks[identifier]?.cancel()
        blacklistTasks[identifier] = Bukkit.getScheduler().runTaskLater(this, Runnable {
            temporaryBlacklist.remove(identifier)
            blacklistTasks.remove(identifier)
            logger.info("Temporary blacklist entry $identifier has expired")
        }, delay)
    }

    /**
     * The whitelist check runs first and returns early, so a player who is not whitelisted gets
     * the whitelist message even if also blacklisted. A whitelisted player still goes through the
     * blacklist check, so the blacklist overrides the whitelist. When the whitelist is disabled,
     * only the blacklist applies.
     */
    @EventHandler
    fun onPlayerLogin(event: PlayerLoginEvent) {
        val player = event.player
        val playerName = player.name
        val playerUUID = player.uniqueId.toString()
        // hostAddress gives the textual IP literal of the connecting address. Every IP comparison
        // below uses this exact string.
        val playerIP = event.address.hostAddress

        if (config.getBoolean("whitelist.enabled")) {
            if (!isWhitelisted(playerName, playerUUID, playerIP)) {
                val kickMessage = config.getString("messages.whitelist-kick") ?: "&cYou are not whitelisted on this server!"
                event.disallow(
                    PlayerLoginEvent.Result.KICK_WHITELIST,
                    formatMessage(kickMessage)
                )
                return
            }
        }

        if (isBlacklisted(playerName, playerUUID, playerIP)) {
            val kickMessage = config.getString("messages.blacklist-kick") ?: "&cYou are blacklisted from this server!"
            event.disallow(
                PlayerLoginEvent.Result.KICK_BANNED,
                formatMessage(kickMessage)
            )
        }
    }

    private fun isWhitelisted(name: String, uuid: String, ip: String): Boolean {
        // Temporary entries are checked first. Their keys were lowercased when inserted, so the
        // name and UUID are lowercased here to match. The IP is compared exactly as given.
        if (temporaryWhitelist.containsKey(name.lowercase()) ||
            temporaryWhitelist.containsKey(uuid.lowercase()) ||
            temporaryWhitelist.containsKey(ip)) {
            return true
        }
        // Names and UUIDs from the file are lowercased on read, so entries typed by hand in mixed
        // case still match. IPs are not normalised, so the same address written in another textual
        // form, such as IPv6 with different zero compression, does not match.
        val players = config.getStringList("whitelist.players").map { it.lowercase() }
        val ips = config.getStringList("whitelist.ips")
        val uuids = config.getStringList("whitelist.uuids").map { it.lowercase() }
        return players.contains(name.lowercase()) ||
                uuids.contains(uuid.lowercase()) ||
                ips.contains(ip)
    }

    /**
     * Same lookup order and case rules as isWhitelisted, applied to the blacklist keys and
     * temporaryBlacklist.
     */
    private fun isBlacklisted(name: String, uuid: String, ip: String): Boolean {
        if (temporaryBlacklist.containsKey(name.lowercase()) ||
            temporaryBlacklist.containsKey(uuid.lowercase()) ||
            temporaryBlacklist.containsKey(ip)) {
            return true
        }
        val players = config.getStringList("blacklist.players").map { it.lowercase() }
        val ips = config.getStringList("blacklist.ips")
        val uuids = config.getStringList("blacklist.uuids").map { it.lowercase() }
        return players.contains(name.lowercase()) ||
                uuids.contains(uuid.lowercase()) ||
                ips.contains(ip)
    }

    /**
     * It returns false only for a command other than `bwl`. Every other path returns true, so
     * Bukkit never shows the plugin.yml usage text, and errors are reported through messages
     * instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!command.name.equals("bwl", ignoreCase = true)) return false

        if (args.isEmpty()) {
            sendHelp(sender)
            return true
        }

        // Subcommands match regardless of case. Each branch checks its permission and then the
        // argument count, except `blacklist`: it checks the count first, and its nested
        // subcommands check their own permissions.
        when (args[0].lowercase()) {
            "whitelist" -> {
                if (!sender.hasPermission("betterwl.whitelist.toggle")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                if (args.size < 2) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl whitelist <true/false>"))
                    return true
                }
                // Only these aliases are accepted. Any other word gets a reply and returns before
                // the configuration is touched.
                val enabled = when (args[1].lowercase()) {
                    "true", "on", "enable", "1" -> true
                    "false", "off", "disable", "0" -> false
                    else -> {
                        sender.sendMessage(formatMessage("&cPlease use true/false, on/off, enable/disable, or 1/0"))
                        return true
                    }
                }
                // The change applies only to later logins. Players already online are not kicked
                // when the whitelist is switched on.
                config.set("whitelist.enabled", enabled)
                saveConfig()
                sender.sendMessage(formatMessage("&aWhitelist has been ${if (enabled) "enabled" else "disabled"}!"))
            }

            "tempadd" -> {
                if (!sender.hasPermission("betterwl.tempadd")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                if (args.size < 3) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl tempadd <player/ip/uuid> <duration in seconds>"))
                    return true
                }
                // toLong accepts negative numbers and anything in Long range. Overflow in the
                // millisecond conversion is handled inside tempAddToWhitelist.
                val duration = try {
                    args[2].toLong()
                } catch (e: NumberFormatException) {
                    sender.sendMessage(formatMessage("&cDuration must be a number!"))
                    return true
                }
                tempAddToWhitelist(sender, args[1], duration)
            }

            "tempdel" -> {
                if (!sender.hasPermission("betterwl.tempdel")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                if (args.size < 2) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl tempdel <player/ip/uuid>"))
                    return true
                }
                tempRemoveFromWhitelist(sender, args[1])
            }

            "blacklist" -> {
                // In this branch the nested subcommand is args[1], the target is args[2] and the
                // duration is args[3], one position later than the top-level forms.
                if (args.size < 2) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl blacklist <add/del/list/tempadd/tempdel>"))
                    return true
                }
                when (args[1].lowercase()) {
                    "add" -> {
                        if (!sender.hasPermission("betterwl.blacklist.add")) {
                            sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                            return true
                        }
                        if (args.size < 3) {
                            sender.sendMessage(formatMessage("&cUsage: /bwl blacklist add <player/ip/uuid>"))
                            return true
                        }
                        addToBlacklist(sender, args[2])
                    }
                    "del" -> {
                        if (!sender.hasPermission("betterwl.blacklist.del")) {
                            sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                            return true
                        }
                        if (args.size < 3) {
                            sender.sendMessage(formatMessage("&cUsage: /bwl blacklist del <player/ip/uuid>"))
                            return true
                        }
                        removeFromBlacklist(sender, args[2])
                    }
                    "list" -> {
                        if (!sender.hasPermission("betterwl.blacklist.list")) {
                            sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                            return true
                        }
                        listBlacklist(sender)
                    }
                    "tempadd" -> {
                        if (!sender.hasPermission("betterwl.blacklist.tempadd")) {
                            sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                            return true
                        }
                        if (args.size < 4) {
                            sender.sendMessage(formatMessage("&cUsage: /bwl blacklist tempadd <player/ip/uuid> <duration in seconds>"))
                            return true
                        }
                        val duration = try {
                            args[3].toLong()
                        } catch (e: NumberFormatException) {
                            sender.sendMessage(formatMessage("&cDuration must be a number!"))
                            return true
                        }
                        tempAddToBlacklist(sender, args[2], duration)
                    }
                    "tempdel" -> {
                        if (!sender.hasPermission("betterwl.blacklist.tempdel")) {
                            sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                            return true
                        }
                        if (args.size < 3) {
                            sender.sendMessage(formatMessage("&cUsage: /bwl blacklist tempdel <player/ip/uuid>"))
                            return true
                        }
                        tempRemoveFromBlacklist(sender, args[2])
                    }
                    else -> sender.sendMessage(formatMessage("&cUnknown blacklist subcommand. Use /bwl for help."))
                }
            }

            "reload" -> {
                if (!sender.hasPermission("betterwl.reload")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                // reloadConfig replaces the plugin's configuration object, so the field must be
                // fetched again. The temporary maps and tasks are left alone, because
                // `temporary.*` is read only in onEnable.
                reloadConfig()
                config = getConfig()
                sender.sendMessage(formatMessage("&aConfiguration reloaded!"))
            }

            "add" -> {
                if (!sender.hasPermission("betterwl.add")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                if (args.size < 2) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl add <player/ip/uuid>"))
                    return true
                }
                addToWhitelist(sender, args[1])
            }

            "del" -> {
                if (!sender.hasPermission("betterwl.del")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                if (args.size < 2) {
                    sender.sendMessage(formatMessage("&cUsage: /bwl del <player/ip/uuid>"))
                    return true
                }
                removeFromWhitelist(sender, args[1])
            }

            "list" -> {
                if (!sender.hasPermission("betterwl.list")) {
                    sender.sendMessage(formatMessage("&cYou don't have permission to use this command!"))
                    return true
                }
                listWhitelist(sender)
            }

            else -> sender.sendMessage(formatMessage("&cUnknown command. Use /bwl for help."))
        }
        return true
    }

    /**
     * These lines use ChatColor constants directly and do not go through formatMessage, so they
     * carry no prefix.
     */
    private fun sendHelp(sender: CommandSender) {
        sender.sendMessage("${ChatColor.AQUA}======== ${ChatColor.WHITE}BetterWL Help${ChatColor.AQUA} ========")
        sender.sendMessage("${ChatColor.AQUA}/bwl add <player/ip/uuid>${ChatColor.WHITE} - Add to whitelist")
        sender.sendMessage("${ChatColor.AQUA}/bwl del <player/ip/uuid>${ChatColor.WHITE} - Remove from whitelist")
        sender.sendMessage("${ChatColor.AQUA}/bwl blacklist add <player/ip/uuid>${ChatColor.WHITE} - Add to blacklist")
        sender.sendMessage("${ChatColor.AQUA}/bwl blacklist del <player/ip/uuid>${ChatColor.WHITE} - Remove from blacklist")
        sender.sendMessage("${ChatColor.AQUA}/bwl whitelist <true/false>${ChatColor.WHITE} - Enable/disable whitelist")
        sender.sendMessage("${ChatColor.AQUA}/bwl reload${ChatColor.WHITE} - Reload config")
        sender.sendMessage("${ChatColor.AQUA}/bwl list${ChatColor.WHITE} - List whitelisted entries")
        sender.sendMessage("${ChatColor.AQUA}/bwl blacklist list${ChatColor.WHITE} - List blacklisted entries")
        sender.sendMessage("${ChatColor.AQUA}/bwl tempadd <player/ip/uuid> <seconds>${ChatColor.WHITE} - Temporarily whitelist")
        sender.sendMessage("${ChatColor.AQUA}/bwl tempdel <player/ip/uuid>${ChatColor.WHITE} - Remove temp whitelist")
        sender.sendMessage("${ChatColor.AQUA}/bwl blacklist tempadd <player/ip/uuid> <seconds>${ChatColor.WHITE} - Temp blacklist")
        sender.sendMessage("${ChatColor.AQUA}/bwl blacklist tempdel <player/ip/uuid>${ChatColor.WHITE} - Remove temp blacklist")
    }

    /**
     * A target is filed as a UUID if UUID.fromString accepts it. Otherwise it is filed as an IP
     * only if InetAddress accepts it and it contains a dot, or a colon for IPv6. Everything else is
     * filed as a player name. The UUID test wins when both would match.
     */
    private fun addToWhitelist(sender: CommandSender, target: String) {
        val isUUID = try {
            UUID.fromString(target)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
        // getByName also accepts host names and may do a network lookup for them. The dot-or-colon
        // test is what keeps plain player names out. Any exception counts as not an IP.
        val isIP = try {
            InetAddress.getByName(target)
            target.contains(".") || target.contains(":")
        } catch (e: Exception) {
            false
        }
        val listPath = when {
            isUUID -> "whitelist.uuids"
            isIP -> "whitelist.ips"
            else -> "whitelist.players"
        }
        val list = config.getStringList(listPath)
        // Names and UUIDs are stored lowercased and IPs exactly as typed, which matches how
        // isWhitelisted compares them. For example, `Steve` is stored as `steve`.
        val normalizedTarget = if (isIP) target else target.lowercase()
        // A duplicate is reported and the method returns without writing or saving.
        if (list.contains(normalizedTarget)) {
            sender.sendMessage(formatMessage("&c$target is already whitelisted!"))
            return
        }
        list.add(normalizedTarget)
        // The updated list is set back at its path and saved to disk at once, so it survives a
        // crash without waiting for onDisable.
        config.set(listPath, list)
        saveConfig()
        sender.sendMessage(formatMessage("&a$target has been added to the whitelist!"))
    }

    /**
     * The target is classified the same way as in addToWhitelist, so it is looked up in the same
     * list it would have been added to. Removal needs an exact match after normalisation.
     */
    private fun removeFromWhitelist(sender: CommandSender, target: String) {
        val isUUID = try {
            UUID.fromString(target)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
        val isIP = try {
            InetAddress.getByName(target)
            target.contains(".") || target.contains(":")
        } catch (e: Exception) {
            false
        }
        val listPath = when {
            isUUID -> "whitelist.uuids"
            isIP -> "whitelist.ips"
            else -> "whitelist.players"
        }
        val list = config.getStringList(listPath)
        val normalizedTarget = if (isIP) target else target.lowercase()
        if (!list.contains(normalizedTarget)) {
            sender.sendMessage(formatMessage("&c$target is not whitelisted!"))
            return
        }
        list.remove(normalizedTarget)
        config.set(listPath, list)
        saveConfig()
        sender.sendMessage(formatMessage("&a$target has been removed from the whitelist!"))
    }

    /**
     * Classification and normalisation are the same as in addToWhitelist. After saving, an online
     * player may also be kicked, depending on the kind of target.
     */
    private fun addToBlacklist(sender: CommandSender, target: String) {
        val isUUID = try {
            UUID.fromString(target)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
        val isIP = try {
            InetAddress.getByName(target)
            target.contains(".") || target.contains(":")
        } catch (e: Exception) {
            false
        }
        val listPath = when {
            isUUID -> "blacklist.uuids"
            isIP -> "blacklist.ips"
            else -> "blacklist.players"
        }
        val list = config.getStringList(listPath)
        val normalizedTarget = if (isIP) target else target.lowercase()
        if (list.contains(normalizedTarget)) {
            sender.sendMessage(formatMessage("&c$target is already blacklisted!"))
            return
        }
        list.add(normalizedTarget)
        config.set(listPath, list)
        saveConfig()
        // Only name targets kick someone who is already online. UUID and IP targets act at that
        // player's next login, through isBlacklisted.
        if (!isIP && !isUUID) {
            val player = Bukkit.getPlayer(target)
            val kickMessage = config.getString("messages.blacklist-kick") ?: "&cYou are blacklisted from this server!"
            player?.kickPlayer(formatMessage(kickMessage))
        }
        sender.sendMessage(formatMessage("&a$target has been added to the blacklist!"))
    }

    private fun removeFromBlacklist(sender: CommandSender, target: String) {
        val isUUID = try {
            UUID.fromString(target)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
        val isIP = try {
            InetAddress.getByName(target)
            target.contains(".") || target.contains(":")
        } catch (e: Exception) {
            false
        }
        val listPath = when {
            isUUID -> "blacklist.uuids"
            isIP -> "blacklist.ips"
            else -> "blacklist.players"
        }
        val list = config.getStringList(listPath)
        val normalizedTarget = if (isIP) target else target.lowercase()
        if (!list.contains(normalizedTarget)) {
            sender.sendMessage(formatMessage("&c$target is not blacklisted!"))
            return
        }
        list.remove(normalizedTarget)
        config.set(listPath, list)
        saveConfig()
        sender.sendMessage(formatMessage("&a$target has been removed from the blacklist!"))
    }

    /**
     * Stored entries are printed as they appear in the file, grouped by kind, after a status line
     * read from `whitelist.enabled`.
     */
    private fun listWhitelist(sender: CommandSender) {
        val players = config.getStringList("whitelist.players")
        val ips = config.getStringList("whitelist.ips")
        val uuids = config.getStringList("whitelist.uuids")
        sender.sendMessage("${ChatColor.AQUA}======== ${ChatColor.WHITE}Whitelist${ChatColor.AQUA} ========")
        sender.sendMessage("${ChatColor.AQUA}Status: ${ChatColor.WHITE}${if (config.getBoolean("whitelist.enabled")) "Enabled" else "Disabled"}")
        if (players.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}Players:")
            players.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (ips.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}IP Addresses:")
            ips.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (uuids.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}UUIDs:")
            uuids.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (temporaryWhitelist.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}Temporary Entries:")
            temporaryWhitelist.forEach { (key, expiry) ->
                val remaining = (expiry - System.currentTimeMillis()) / 1000
                sender.sendMessage("  ${ChatColor.WHITE}$key - ${formatTime(remaining)}")
            }
        }
        // `No entries` appears only when the three stored lists and the temporary map are all
        // empty.
        if (players.isEmpty() && ips.isEmpty() && uuids.isEmpty() && temporaryWhitelist.isEmpty()) {
            sender.sendMessage("${ChatColor.WHITE}  No entries")
        }
    }

    /**
     * Same layout as listWhitelist, but without the status line, because the blacklist has no
     * on/off switch.
     */
    private fun listBlacklist(sender: CommandSender) {
        val players = config.getStringList("blacklist.players")
        val ips = config.getStringList("blacklist.ips")
        val uuids = config.getStringList("blacklist.uuids")
        sender.sendMessage("${ChatColor.AQUA}======== ${ChatColor.WHITE}Blacklist${ChatColor.AQUA} ========")
        if (players.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}Players:")
            players.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (ips.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}IP Addresses:")
            ips.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (uuids.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}UUIDs:")
            uuids.forEach { sender.sendMessage("  ${ChatColor.WHITE}$it") }
        }
        if (temporaryBlacklist.isNotEmpty()) {
            sender.sendMessage("${ChatColor.AQUA}Temporary Entries:")
            temporaryBlacklist.forEach { (key, expiry) ->
                val remaining = (expiry - System.currentTimeMillis()) / 1000
                sender.sendMessage("  ${ChatColor.WHITE}$key - ${formatTime(remaining)}")
            }
        }
        if (players.isEmpty() && ips.isEmpty() && uuids.isEmpty() && temporaryBlacklist.isEmpty()) {
            sender.sendMessage("${ChatColor.WHITE}  No entries")
        }
    }

    private fun tempAddToWhitelist(sender: CommandSender, target: String, duration: Long) {
        val normalizedTarget = target.lowercase()
        // The clamp stops `* 1000` from overflowing. Long.MAX_VALUE / 2000 * 1000 is about half of
        // Long.MAX_VALUE, so adding the current time also stays in range. For example, 3600
        // seconds adds 3,600,000 ms. The target is only lowercased, not classified.
        val expiryTime = System.currentTimeMillis() + (duration.coerceIn(Long.MIN_VALUE / 2000, Long.MAX_VALUE / 2000) * 1000)
        temporaryWhitelist[normalizedTarget] = expiryTime
        // Re-adding an existing key overwrites its expiry, and the scheduling call cancels the old
        // task. The reply shows the duration as entered, not the clamped value.
        scheduleWhitelistRemoval(normalizedTarget, expiryTime)
        sender.sendMessage(formatMessage("&a$target has been temporarily added to the whitelist for ${formatTime(duration)}!"))
    }

    private fun tempRemoveFromWhitelist(sender: CommandSender, target: String) {
        val normalizedTarget = target.lowercase()
        // remove returns null when the key is absent, which selects the error reply. On success,
        // the pending task is cancelled and dropped so it does not fire later.
        if (temporaryWhitelist.remove(normalizedTarget) != null) {
            whitelistTasks[normalizedTarget]?.cancel()
            whitelistTasks.remove(normalizedTarget)
            sender.sendMessage(formatMessage("&a$target has been removed from the temporary whitelist!"))
        } else {
            sender.sendMessage(formatMessage("&c$target is not on the temporary whitelist!"))
        }
    }

    /**
     * Stores and schedules like tempAddToWhitelist, then kicks at once.
     */
    private fun tempAddToBlacklist(sender: CommandSender, target: String, duration: Long) {
        val normalizedTarget = target.lowercase()
        val expiryTime = System.currentTimeMillis() + (duration.coerceIn(Long.MIN_VALUE / 2000, Long.MAX_VALUE / 2000) * 1000)
        temporaryBlacklist[normalizedTarget] = expiryTime
        scheduleBlacklistRemoval(normalizedTarget, expiryTime)
        // getPlayer is called with the raw target text. If it finds an online player, that player
        // is kicked with the blacklist message. For IP or UUID text, usually no one is found.
        val player = Bukkit.getPlayer(target)
        val kickMessage = config.getString("messages.blacklist-kick") ?: "&cYou are blacklisted from this server!"
        player?.kickPlayer(formatMessage(kickMessage))
        sender.sendMessage(formatMessage("&a$target has been temporarily added to the blacklist for ${formatTime(duration)}!"))
    }

    private fun tempRemoveFromBlacklist(sender: CommandSender, target: String) {
        val normalizedTarget = target.lowercase()
        // Same removal and task cancellation as tempRemoveFromWhitelist, applied to the blacklist
        // maps.
        if (temporaryBlacklist.remove(normalizedTarget) != null) {
            blacklistTasks[normalizedTarget]?.cancel()
            blacklistTasks.remove(normalizedTarget)
            sender.sendMessage(formatMessage("&a$target has been removed from the temporary blacklist!"))
        } else {
            sender.sendMessage(formatMessage("&c$target is not on the temporary blacklist!"))
        }
    }

    /**
     * Splits seconds into units and shows only the two largest, starting from the first non-zero
     * one. For example, 90061 gives 1 day and 3661 left over, shown as `1 days, 1 hours`. 3725
     * gives `1 hours, 2 minutes`. Unit words stay plural for every count.
     */
    private fun formatTime(seconds: Long): String {
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return when {
            days > 0 -> "$days days, $hours hours"
            hours > 0 -> "$hours hours, $minutes minutes"
            minutes > 0 -> "$minutes minutes, $secs seconds"
            else -> "$secs seconds"
        }
    }
}
