$pref = @{ 'behaviour monitoring' = 'DisableBehaviorMonitoring'; 'download and attachment scanning' = 'DisableIOAVProtection'; 'network inspection' = 'DisableIntrusionPreventionSystem' }[$Target.Subject]
if (-not $pref) { throw "no Defender feature is known as $($Target.Subject)" }
$set = @{ $pref = [bool]::Parse($Before['value']) }
Set-MpPreference @set
Emit 'after.value' (Get-MpPreference).$pref
