/*
 * Gathers Linux security facts by reading system text files and running short commands through
 * Shell, and combines them into one DesktopFacts in collect. Each probe stands alone and returns
 * null when its source is missing or its output is not recognised, so null means unknown rather
 * than false. Several probes try sources in a fixed order and stop at the first one that gives a
 * definite answer.
 */
package com.seldador.desktop.collect

import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.ScreenLock
import java.io.File

/** Linux via system text files and small process calls. */
class LinuxCollector : PlatformCollector {

    override val os = DesktopOs.LINUX

    /**
     * A line such as PRETTY_NAME="Example Linux 1" yields Example Linux 1. The value is taken
     * after the first '=' and surrounding quotes and spaces are trimmed. A blank value gives null.
     */
    override fun osBuild(): String? = Shell.readFile("/etc/os-release")
        ?.lineSequence()
        ?.firstOrNull { it.startsWith("PRETTY_NAME=") }
        ?.substringAfter('=')
        ?.trim('"', ' ')
        ?.ifBlank { null }

    /**
     * The intel snapshot is not read here. Every field comes from this class's own probes, called
     * in the listed order.
     */
    override fun collect(intel: DesktopIntelSnapshot): DesktopFacts = DesktopFacts(
        os = os,
        osBuild = osBuild(),
        firewallEnabled = firewallEnabled(),
        secureBootEnabled = secureBootEnabled(),
        automaticUpdatesEnabled = unattendedUpgradesEnabled(),
        daysSinceLastUpdate = daysSinceLastUpdate(),
        sessionIsAdministrator = sessionIsAdministrator(),
        administratorAccounts = sudoGroupMembers(),
        passwordlessAccounts = passwordlessAccounts(),
        lockOnWakeEnabled = lockOnWakeEnabled(),
        remoteAccessServices = remoteAccessServices(),
        listeningPorts = listeningPorts(),
        autoRunEntries = autoRunEntries(),
    )

    /**
     * Tries ufw first, then firewalld, then nftables. Non-blank nft output counts as enabled, but
     * empty output falls through to null instead of false.
     */
    private fun firewallEnabled(): Boolean? {
        Shell.stdout("ufw", "status")?.lowercase()?.let {
            if ("status: active" in it) return true
            if ("status: inactive" in it) return false
        }
        Shell.stdout("systemctl", "is-active", "firewalld")?.trim()?.let {
            if (it == "active") return true
            if (it == "inactive" || it == "failed") return false
        }
        Shell.stdout("nft", "list", "ruleset")?.let { if (it.isNotBlank()) return true }
        return null
    }

    private fun secureBootEnabled(): Boolean? {
        // The output is lowercased so matching ignores case. Any other wording gives null.
        val out = Shell.stdout("mokutil", "--sb-state")?.lowercase() ?: return null
        return when {
            "secureboot enabled" in out -> true
            "secureboot disabled" in out -> false
            else -> null
        }
    }

    /**
     * Reads the value inside the first pair of quotes, so APT::Periodic::Unattended-Upgrade "1"
     * gives true and any other value gives false. A matching line with no quotes compares the
     * whole line to "1" and so gives false.
     */
    private fun unattendedUpgradesEnabled(): Boolean? {
        Shell.readFile("/etc/apt/apt.conf.d/20auto-upgrades")
            ?.lineSequence()
            ?.firstOrNull { it.contains("Unattended-Upgrade") }
            ?.substringAfter('"')?.substringBefore('"')
            ?.let { return it == "1" }
        Shell.stdout("systemctl", "is-enabled", "dnf-automatic.timer")?.trim()?.let {
            if (it == "enabled") return true
            if (it == "disabled" || it == "masked") return false
        }
        return null
    }

    /** mtime of the distro's package database, resolved across dpkg, rpm, and pacman. */
    private fun daysSinceLastUpdate(): Int? {
        // Uses the newest modification time among whichever package databases exist. If none
        // exist, the result is null.
        val updatedMillis = listOf(
            "/var/lib/dpkg/status",
            "/var/lib/rpm/rpmdb.sqlite",
            "/var/lib/pacman/local",
        ).mapNotNull { path -> File(path).takeIf { it.exists() }?.lastModified() }
            .maxOrNull() ?: return null
        val elapsedMillis = System.currentTimeMillis() - updatedMillis
        // A modification time in the future gives null rather than a negative count.
        if (elapsedMillis < 0) return null
        // Integer division rounds down to whole days, so 36 hours gives 1.
        return (elapsedMillis / 86_400_000L).toInt()
    }

    private fun sessionIsAdministrator(): Boolean? {
        // uid 0 means true straight away. Any other uid falls through to the group check, which
        // returns null if id -Gn fails.
        Shell.stdout("id", "-u")?.trim()?.toIntOrNull()?.let { if (it == 0) return true }
        return Shell.stdout("id", "-Gn")?.trim()
            ?.split(' ')
            ?.any { it == "sudo" || it == "wheel" || it == "admin" }
    }

    /**
     * Only the first sudo: or wheel: line in file order is used. For sudo:x:27:u1,u2 the members
     * after the last colon give [u1, u2]. An empty member list gives null.
     */
    private fun sudoGroupMembers(): List<String>? {
        val line = Shell.readFile("/etc/group")
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("sudo:") || it.startsWith("wheel:") }
            ?: return null
        return line.substringAfterLast(':')
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .takeIf { it.isNotEmpty() }
    }

    private fun passwordlessAccounts(): List<String>? = Shell.readFile("/etc/shadow")
        ?.lineSequence()
        ?.mapNotNull { line -> passwordlessAccount(line) }
        ?.toList()

    private fun passwordlessAccount(line: String): String? {
        val fields = line.split(':')
        if (fields.size < 2) return null
        // Only an empty password field counts, so for guest::19000 the result is guest. Fields
        // holding ! or * are not counted.
        return if (fields[1].isEmpty()) fields[0] else null
    }

    private fun lockOnWakeEnabled(): Boolean? =
        Shell.parseBoolean(
            Shell.stdout("gsettings", "get", "org.gnome.desktop.screensaver", "lock-enabled")?.trim(),
        )

    private fun remoteAccessServices(): List<RemoteAccessService>? {
        // The sshd unit is checked before ssh. The result is null only when both calls give null.
        val sshState = Shell.stdout("systemctl", "is-active", "sshd")?.trim()
            ?: Shell.stdout("systemctl", "is-active", "ssh")?.trim()
            ?: return null
        // Any state other than exactly "active", such as inactive or failed, is reported as not
        // enabled.
        val enabled = sshState == "active"
        // Lines are trimmed before matching, so a commented #PasswordAuthentication line never
        // matches. The value is read after the first space. A tab-separated line keeps its key in
        // the value and gives a null hardened flag.
        val passwordAuth = Shell.readFile("/etc/ssh/sshd_config")
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("PasswordAuthentication", ignoreCase = true) }
            ?.substringAfter(' ')
            ?.trim()
            ?.lowercase()
        val hardened = when (passwordAuth) {
            "no" -> true
            "yes" -> false
            else -> null
        }
        // The port is always reported as 22 and is not read from the config.
        return listOf(RemoteAccessService("SSH", enabled, 22, hardened))
    }

    private fun listeningPorts(): List<ListeningPort>? {
        // The flags ask for listening TCP sockets with numeric ports, owning process and no header
        // row.
        val output = Shell.stdout("ss", "-ltnpH", timeoutSeconds = 15) ?: return null
        return output.lineSequence().mapNotNull { line -> listeningPort(line) }.toList()
    }

    /**
     * ss -ltnpH rows split into State, Recv-Q, Send-Q, Local, Peer, Process. Splitting Local at the
     * last colon keeps IPv6 intact, so "[::]:22" gives address "[::]" and port 22.
     */
    private fun listeningPort(line: String): ListeningPort? {
        val columns = line.trim().split(Regex("\\s+"))
        if (columns.size < 4) return null
        val local = columns[3]
        val port = local.substringAfterLast(':').toIntOrNull() ?: return null
        val address = local.substringBeforeLast(':')
        // The wildcard address * is reported as 0.0.0.0.
        val bind = if (address == "*") "0.0.0.0" else address
        // A process column like users:(("sshd",pid=1,fd=3)) gives sshd. If the (( marker is
        // missing, the empty default gives null.
        val process = columns.getOrNull(5)
            ?.substringAfter("((\"", "")
            ?.substringBefore('"')
            ?.takeIf { it.isNotBlank() }
        return ListeningPort(bind, port, process)
    }

    /** XDG autostart directories, read straight from the filesystem. */
    private fun autoRunEntries(): List<AutoRunEntry>? {
        // The user directory comes before the system one. Entries from both are kept, even when
        // their names repeat.
        val home = System.getProperty("user.home")
        val dirs = listOfNotNull(
            home?.let { "$it/.config/autostart" },
            "/etc/xdg/autostart",
        )
        // Returns null rather than an empty list when neither directory exists.
        if (dirs.none { File(it).isDirectory }) return null
        return dirs.flatMap { dir ->
            File(dir).takeIf { it.isDirectory }
                ?.listFiles { f -> f.isFile && f.name.endsWith(".desktop") }
                ?.map { f ->
                    AutoRunEntry(
                        name = f.nameWithoutExtension,
                        location = dir,
                        command = null,
                    )
                }
                .orEmpty()
        }
    }

    override fun diskEncrypted(): Boolean? {
        // Blank lsblk output gives null. Otherwise the result is true if any device row has TYPE
        // crypt.
        val types = Shell.stdout("lsblk", "-o", "TYPE", "-n")?.takeIf { it.isNotBlank() } ?: return null
        return types.lineSequence().any { it.trim() == "crypt" }
    }

    /**
     * Returns UNKNOWN whenever the lock setting gives a value and null otherwise. The value itself
     * is not mapped.
     */
    override fun screenLock(): ScreenLock? =
        if (lockOnWakeEnabled() != null) ScreenLock.UNKNOWN else null

    override fun screenLockTimeoutSeconds(): Int? {
        // The output has the form uint32 300, so the last token gives 300. A delay of 0 gives
        // null.
        val raw = Shell.stdout("gsettings", "get", "org.gnome.desktop.session", "idle-delay") ?: return null
        return raw.substringAfterLast(' ').trim().toIntOrNull()?.takeIf { it > 0 }
    }

    override fun dnsServers(): List<String>? {
        // Collects dotted IPv4 addresses from resolvectl in first-seen order and ignores IPv6. If
        // none are found, the code falls back to resolv.conf.
        Shell.stdout("resolvectl", "dns")?.let { output ->
            val servers = Regex("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b").findAll(output)
                .map { it.value }
                .distinct()
                .toList()
            if (servers.isNotEmpty()) return servers
        }
        return Shell.readFile("/etc/resolv.conf")?.lineSequence()
            ?.filter { it.trim().startsWith("nameserver") }
            ?.mapNotNull { line -> dnsServer(line) }
            ?.filterNot { it.startsWith("127.0.0.53") }
            ?.distinct()
            ?.toList()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun dnsServer(line: String): String? = line.substringAfter("nameserver")
        .trim()
        .ifBlank { null }

    override fun proxyHostPort(): Pair<String, Int>? {
        // Lowercase https_proxy wins, then HTTPS_PROXY, then the http variants.
        val raw = System.getenv("https_proxy")
            ?: System.getenv("HTTPS_PROXY")
            ?: System.getenv("http_proxy")
            ?: System.getenv("HTTP_PROXY")
            ?: return null
        val hostPort = raw.substringAfter("://").substringBefore('/')
        val host = hostPort.substringBeforeLast(':').substringAfterLast('@').ifBlank { return null }
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        return host to port
    }

}
