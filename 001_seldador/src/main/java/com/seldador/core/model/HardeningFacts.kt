package com.seldador.core.model

/**
 * Windows hardening settings. Null means the value was not read; some absent settings are
 * reported by the collector as their Windows default instead.
 */
data class HardeningFacts(
    val uacEnabled: Boolean? = null,
    val uacConsentPrompt: Boolean? = null,
    val lsaProtection: Boolean? = null,
    val wdigestPlaintext: Boolean? = null,
    val smb1Enabled: Boolean? = null,
    val llmnrEnabled: Boolean? = null,
    val powerShellV2Present: Boolean? = null,
    val autoAdminLogon: Boolean? = null,
    val autoLogonPasswordStored: Boolean? = null,
    val winrmRunning: Boolean? = null,
    val remoteRegistryRunning: Boolean? = null,
    val netbiosEnabled: Boolean? = null,
    val uacSecureDesktop: Boolean? = null,
    val memoryIntegrityRunning: Boolean? = null,
    val memoryIntegrityAvailable: Boolean? = null,
    val credentialGuardRunning: Boolean? = null,
    /** The Windows edition can run Credential Guard (not a Home edition). */
    val credentialGuardSupportedEdition: Boolean? = null,
    val tpmWorking: Boolean? = null,
    /** Smart App Control: 0 off, 1 on, 2 evaluation. */
    val smartAppControlState: Int? = null,
    val exploitMitigationsOff: List<String>? = null,
    val smbClientRequiresSigning: Boolean? = null,
    val smbServerRequiresSigning: Boolean? = null,
    val smbInsecureGuestLogons: Boolean? = null,
    val printSpoolerRunning: Boolean? = null,
    val sharedPrinterCount: Int? = null,
    val lockoutThreshold: Int? = null,
    val builtinAdministratorEnabled: Boolean? = null,
    val powerShellScriptBlockLogging: Boolean? = null,
    val unquotedServicePaths: List<String>? = null,
    val savedRdpCredentials: Int? = null,
    /** Office apps whose macro setting is weak, e.g. "Word: all macros enabled". */
    val weakOfficeMacroSettings: List<String>? = null
)
