$pref = @{ 'behaviour monitoring' = 'DisableBehaviorMonitoring'; 'download and attachment scanning' = 'DisableIOAVProtection'; 'network inspection' = 'DisableIntrusionPreventionSystem' }[$Target.Subject]
if (-not $pref) { throw "no Defender feature is known as $($Target.Subject)" }
Emit 'before.value' (Get-MpPreference).$pref
$set = @{ $pref = $false }
Set-MpPreference @set
Emit 'after.value' (Get-MpPreference).$pref
