foreach ($k in @($Before.Keys)) {
  $ver, $app, $name = $k -split '\\'
  Set-Reg "HKCU:\Software\Microsoft\Office\$ver\$app\Security" $name ([int]$Before[$k])
}
