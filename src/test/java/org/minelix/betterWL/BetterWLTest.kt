/*
 * Drives the BetterWL plugin end to end through console lines, then checks the text the server
 * prints and the config.yml left on disk. Each test gets an empty folder. start() builds a server
 * that prints into one shared buffer and loads the plugin from the test class path, which enables
 * it at once. The run, ticks and login helpers clear that buffer first, so each returns only its
 * own step's output. Restart tests run stop to fire onDisable and then call start() on the same
 * folder, so only what reached the file carries over.
 */
package org.minelix.betterWL

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.standin.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each test runs BetterWL on the stand-in server of stubs/, loaded from plugin.yml. */
class BetterWLTest {
    /**
     * JUnit injects a new empty folder before each test; the server keeps a plugin's data under
     * plugins/<name> there.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Catches everything printed: console replies, messages to players, login and kick lines,
     * plugin log lines.
     */
    private val output = ByteArrayOutputStream()
    private lateinit var server: StandInServer
    private val configFile get() = File(dir, "plugins/BetterWL/config.yml")
    /**
     * The default messages.prefix once its & codes become §, for example &8[ into §8[; expected
     * replies begin with it.
     */
    private val prefix = "§8[§bBetterWL§8] §r"

    @BeforeEach
    fun start() {
        // Read back with the same UTF-8, so § survives; autoflush lands each line before the next
        // step reads it.
        server = StandInServer(dir, PrintStream(output, true, Charsets.UTF_8))
        server.load(javaClass.classLoader)
    }

    /** Runs console lines and returns what they printed. */
    private fun run(vararg lines: String): String {
        output.reset()
        lines.forEach { server.runLine(it) }
        return output.toString(Charsets.UTF_8)
    }

    private fun ticks(count: Long): String {
        output.reset()
        // The scheduler counts 20 ticks a second, so a 3-second entry is given ticks(60).
        server.tick(count)
        return output.toString(Charsets.UTF_8)
    }

    /**
     * The default address is the one tests put on IP lists, so a test that must decide by name or
     * UUID passes another address, such as 127.0.0.9.
     */
    private fun login(name: String, ip: String = "127.0.0.2") = run("login $name $ip")

    private fun config() = FileConfiguration.load(configFile)

    private fun assertIn(expected: String, actual: String) =
        assertTrue(actual.contains(expected), "expected \"$expected\" in:\n$actual")

    @Test
    fun `enabling on an empty data folder writes the defaults`() {
        val config = config()
        assertTrue(config.contains("whitelist.enabled"))
        assertFalse(config.getBoolean("whitelist.enabled"))
        // Builds the six paths, players, ips and uuids under whitelist and blacklist; each must
        // exist yet hold an empty list.
        for (list in listOf("whitelist", "blacklist").flatMap { kind -> listOf("players", "ips", "uuids").map { "$kind.$it" } }) {
            assertTrue(config.contains(list) && config.getStringList(list).isEmpty(), list)
        }
        assertEquals("&8[&bBetterWL&8] &r", config.getString("messages.prefix"))
        assertEquals("&cYou are not whitelisted on this server!", config.getString("messages.whitelist-kick"))
        assertEquals("&cYou are blacklisted from this server!", config.getString("messages.blacklist-kick"))
    }

    @Test
    fun `a restart keeps unexpired temporary entries and drops expired ones`() {
        run("bwl tempadd Alex 3600", "bwl blacklist tempadd Bob 3600", "stop")
        val config = config()
        // An entry with the value 1000, which the assertions below expect to count as expired.
        config.set("temporary.whitelist.old", 1000L)
        config.save(configFile)
        start()
        run("stop")
        // Keys come back lower-cased: Alex was added but alex is stored, and old is gone.
        assertEquals(setOf("alex"), config().getConfigurationSection("temporary.whitelist")!!.getKeys(false))
        assertEquals(setOf("bob"), config().getConfigurationSection("temporary.blacklist")!!.getKeys(false))
    }

    @Test
    fun `a temporary IP entry survives a restart`() {
        run("bwl whitelist on", "bwl tempadd 127.0.0.5 3600", "bwl blacklist tempadd 127.0.0.6 3600", "stop")
        start()
        assertIn("joined", login("Alex", "127.0.0.5"))
        // Only the address and the dash after it are checked, not the time text that follows.
        assertIn("127.0.0.6 - ", run("bwl blacklist list"))
    }

    @Test
    fun `login is allowed, or refused when not whitelisted or when blacklisted`() {
        assertIn("joined", login("Alex"))
        run("bwl blacklist add Bob")
        assertIn("was refused: KICK_BANNED ${prefix}§cYou are blacklisted from this server!", login("Bob"))
        // Until here the whitelist is off, which is why Alex joined above without being on it.
        run("bwl whitelist on")
        assertIn("was refused: KICK_WHITELIST ${prefix}§cYou are not whitelisted on this server!", login("Carl"))
    }

    @Test
    fun `bwl alone shows the help`() {
        val help = run("bwl")
        assertIn("§b======== §fBetterWL Help§b ========", help)
        // The count includes the header line, so adding or removing a help line changes 13.
        assertEquals(13, help.lines().count { it.startsWith("§b") })
    }

    @Test
    fun `whitelist on and off are saved, another word changes nothing`() {
        for (word in listOf("true", "on", "ENABLE", "1")) {
            // Each word is tried from the opposite state, so a word that changed nothing fails;
            // ENABLE and Disable show case is ignored.
            run("bwl whitelist false", "bwl whitelist $word")
            assertTrue(config().getBoolean("whitelist.enabled"), word)
        }
        for (word in listOf("false", "off", "Disable", "0")) {
            run("bwl whitelist true", "bwl whitelist $word")
            assertFalse(config().getBoolean("whitelist.enabled"), word)
        }
        assertIn("${prefix}§cPlease use true/false, on/off, enable/disable, or 1/0", run("bwl whitelist maybe"))
        assertFalse(config().getBoolean("whitelist.enabled"))
    }

    @Test
    fun `add files names, IPs and UUIDs into their lists and refuses a duplicate`() {
        val uuid = "0A0B0C0D-0000-0000-0000-00000000000F"
        // Only the first reply is checked, but all three lines run and each lands in its own list
        // below.
        assertIn("${prefix}§aSteve has been added to the whitelist!", run("bwl add Steve", "bwl add 127.0.0.2", "bwl add $uuid"))
        assertEquals(listOf("steve"), config().getStringList("whitelist.players"))
        assertEquals(listOf("127.0.0.2"), config().getStringList("whitelist.ips"))
        assertEquals(listOf(uuid.lowercase()), config().getStringList("whitelist.uuids"))
        // The duplicate check ignores case, while the reply echoes the name as typed.
        assertIn("${prefix}§cSTEVE is already whitelisted!", run("bwl add STEVE"))
        assertEquals(listOf("steve"), config().getStringList("whitelist.players"))
    }

    @Test
    fun `del removes an entry and says when it is not there`() {
        run("bwl add 127.0.0.2")
        assertIn("${prefix}§a127.0.0.2 has been removed from the whitelist!", run("bwl del 127.0.0.2"))
        assertEquals(listOf<String>(), config().getStringList("whitelist.ips"))
        assertIn("${prefix}§c127.0.0.2 is not whitelisted!", run("bwl del 127.0.0.2"))
    }

    @Test
    fun `list shows the status, each kind and the temporary entries, or no entries`() {
        assertEquals("§b======== §fWhitelist§b ========\n§bStatus: §fDisabled\n§f  No entries\n", run("bwl list"))
        val uuid = "0a0b0c0d-0000-0000-0000-00000000000f"
        run("bwl whitelist on", "bwl add Steve", "bwl add 127.0.0.2", "bwl add $uuid", "bwl tempadd Alex 90")
        val list = run("bwl list")
        // Each kind gets a heading with its entries indented below; only the first unit of the
        // 90-second entry is checked.
        for (line in listOf("Status: §fEnabled", "Players:\n  §fsteve", "IP Addresses:\n  §f127.0.0.2",
                "UUIDs:\n  §f$uuid", "Temporary Entries:\n  §falex - 1 minutes, ")) {
            assertIn(line, list)
        }
        assertFalse(list.contains("No entries"))
    }

    @Test
    fun `tempadd whitelists at once until its ticks run out`() {
        run("bwl whitelist on")
        assertIn("${prefix}§aAlex has been temporarily added to the whitelist for 3 seconds!", run("bwl tempadd Alex 3"))
        assertIn("joined", login("Alex"))
        // The [BetterWL] prefix comes from the server's log handler, so this is the plugin logging
        // the expiry.
        assertIn("[BetterWL] Temporary whitelist entry alex has expired", ticks(60))
        assertIn("KICK_WHITELIST", login("Alex"))
        assertIn("${prefix}§cDuration must be a number!", run("bwl tempadd Alex 1.5"))
    }

    @Test
    fun `a temporary entry of no time left expires on the next tick`() {
        // Zero and negative durations are expected to expire within one tick; the scheduler runs
        // any delay below 1 on the next tick.
        run("bwl tempadd Alex 0", "bwl blacklist tempadd Bob -5")
        val log = ticks(1)
        assertIn("Temporary whitelist entry alex has expired", log)
        assertIn("Temporary blacklist entry bob has expired", log)
        assertIn("No entries", run("bwl list"))
    }

    @Test
    fun `tempdel removes the entry and its task`() {
        run("bwl whitelist on", "bwl tempadd Alex 3")
        assertIn("${prefix}§aAlex has been removed from the temporary whitelist!", run("bwl tempdel Alex"))
        assertIn("KICK_WHITELIST", login("Alex"))
        // No output over the 3 seconds shows the expiry task was cancelled too, not only the entry
        // removed.
        assertEquals("", ticks(60))
        assertIn("${prefix}§cAlex is not on the temporary whitelist!", run("bwl tempdel Alex"))
    }

    @Test
    fun `blacklist add saves the entry and kicks the online player of that name`() {
        login("Steve")
        val out = run("bwl blacklist add Steve")
        // kickPlayer prints this line and takes Steve off the online list.
        assertIn("Steve was kicked: ${prefix}§cYou are blacklisted from this server!", out)
        assertIn("${prefix}§aSteve has been added to the blacklist!", out)
        assertEquals(listOf("steve"), config().getStringList("blacklist.players"))
        assertIn("${prefix}§csteve is already blacklisted!", run("bwl blacklist add steve"))
    }

    @Test
    fun `blacklist del removes an entry and says when it is not there`() {
        run("bwl blacklist add Steve")
        assertIn("${prefix}§aSteve has been removed from the blacklist!", run("bwl blacklist del Steve"))
        assertEquals(listOf<String>(), config().getStringList("blacklist.players"))
        assertIn("${prefix}§cSteve is not blacklisted!", run("bwl blacklist del Steve"))
    }

    @Test
    fun `blacklist list shows each kind and the temporary entries, or no entries`() {
        assertEquals("§b======== §fBlacklist§b ========\n§f  No entries\n", run("bwl blacklist list"))
        run("bwl blacklist add Steve", "bwl blacklist add 127.0.0.2", "bwl blacklist tempadd Alex 90")
        val list = run("bwl blacklist list")
        for (line in listOf("Players:\n  §fsteve", "IP Addresses:\n  §f127.0.0.2", "Temporary Entries:\n  §falex - 1 minutes, ")) {
            assertIn(line, list)
        }
    }

    @Test
    fun `blacklist tempadd kicks, refuses the next login and expires`() {
        login("Steve")
        assertIn("Steve was kicked", run("bwl blacklist tempadd Steve 3"))
        assertIn("KICK_BANNED", login("Steve"))
        assertIn("[BetterWL] Temporary blacklist entry steve has expired", ticks(60))
        assertIn("joined", login("Steve"))
    }

    @Test
    fun `blacklist tempdel removes the entry and its task`() {
        run("bwl blacklist tempadd Steve 3")
        assertIn("${prefix}§aSteve has been removed from the temporary blacklist!", run("bwl blacklist tempdel Steve"))
        assertIn("joined", login("Steve"))
        assertEquals("", ticks(60))
        assertIn("${prefix}§cSteve is not on the temporary blacklist!", run("bwl blacklist tempdel Steve"))
    }

    @Test
    fun `reload picks up a hand edit of config yml`() {
        val config = config()
        config.set("whitelist.enabled", true)
        config.set("whitelist.players", listOf("Alex"))
        // The file is edited behind the plugin's back; the logins below show that reload alone
        // made the edit count.
        config.save(configFile)
        assertIn("${prefix}§aConfiguration reloaded!", run("bwl reload"))
        assertIn("joined", login("Alex"))
        assertIn("KICK_WHITELIST", login("Bob"))
    }

    @Test
    fun `a player without op is refused every command and nothing changes`() {
        login("Steve")
        val before = configFile.readText()
        for (command in listOf("whitelist on", "add Alex", "del Alex", "list", "reload", "tempadd Alex 5", "tempdel Alex",
                "blacklist add Alex", "blacklist del Alex", "blacklist list", "blacklist tempadd Steve 5", "blacklist tempdel Alex")) {
            // Players hold only nodes plugin.yml grants everyone; exact equality also rules out a
            // kick, usage line or other output.
            assertEquals("[to Steve] ${prefix}§cYou don't have permission to use this command!\n", run("as Steve bwl $command"), command)
        }
        assertEquals(before, configFile.readText())
        // Both lists still report No entries, so the refused adds did not reach the plugin's
        // memory either.
        assertEquals(2, run("bwl list", "bwl blacklist list").lines().count { it.endsWith("No entries") })
    }

    @Test
    fun `the whitelist is checked before the blacklist`() {
        run("bwl whitelist on", "bwl blacklist add Alex")
        // Alex is blacklisted but not whitelisted, yet gets KICK_WHITELIST.
        assertIn("KICK_WHITELIST", login("Alex"))
    }

    @Test
    fun `names and UUIDs match ignoring case, IPs exactly`() {
        // Derived as the server derives an offline player's UUID, from OfflinePlayer: and the
        // name, then upper-cased to test case.
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".toByteArray()).toString().uppercase()
        run("bwl whitelist on", "bwl add STEVE", "bwl add 127.0.0.2", "bwl tempadd $uuid 60")
        assertIn("joined", login("Steve", "127.0.0.9"))
        assertIn("joined", login("Alex", "127.0.0.9"))
        assertIn("joined", login("Bob", "127.0.0.2"))
        // A longer address that starts with the listed one is refused, so IPs are not matched by
        // prefix.
        assertIn("KICK_WHITELIST", login("Bob", "127.0.0.20"))
    }

    @Test
    fun `durations show their two largest units`() {
        // 90061 is 86400 + 3600 + 61, a day, an hour, a minute and a second; only the first two
        // show.
        for ((seconds, text) in listOf(90061 to "1 days, 1 hours", 3720 to "1 hours, 2 minutes", 125 to "2 minutes, 5 seconds", 5 to "5 seconds")) {
            assertIn("for $text!", run("bwl tempadd Alex $seconds"))
        }
    }

    @Test
    fun `missing arguments get the usage`() {
        // Exact equality: a missing argument yields the one usage line and nothing else; tempadd
        // Alex has a target but no duration.
        mapOf("whitelist" to "whitelist <true/false>", "add" to "add <player/ip/uuid>", "del" to "del <player/ip/uuid>",
            "tempadd Alex" to "tempadd <player/ip/uuid> <duration in seconds>", "tempdel" to "tempdel <player/ip/uuid>",
            "blacklist" to "blacklist <add/del/list/tempadd/tempdel>", "blacklist add" to "blacklist add <player/ip/uuid>",
            "blacklist del" to "blacklist del <player/ip/uuid>", "blacklist tempdel" to "blacklist tempdel <player/ip/uuid>",
            "blacklist tempadd Alex" to "blacklist tempadd <player/ip/uuid> <duration in seconds>",
        ).forEach { (args, usage) -> assertEquals("${prefix}§cUsage: /bwl $usage\n", run("bwl $args")) }
    }

    @Test
    fun `unknown subcommands are named`() {
        assertEquals("${prefix}§cUnknown command. Use /bwl for help.\n", run("bwl frobnicate"))
        assertEquals("${prefix}§cUnknown blacklist subcommand. Use /bwl for help.\n", run("bwl blacklist frobnicate"))
    }
}
