foreach ($f in 'MicrosoftWindowsPowerShellV2', 'MicrosoftWindowsPowerShellV2Root') {
  Emit "before.$f" (Get-WindowsOptionalFeature -Online -FeatureName $f).State
  Disable-WindowsOptionalFeature -Online -FeatureName $f -NoRestart | Out-Null
  Emit "after.$f" (Get-WindowsOptionalFeature -Online -FeatureName $f).State
}
