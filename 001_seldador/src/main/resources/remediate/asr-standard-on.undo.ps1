$ids = '9e6c4e1f-7d60-472f-ba1a-a39ef669e4b2', '56a863a9-875e-4185-98a7-b882c64b5ce5', 'e6db77e5-3df2-4cf1-b95a-636979351e5b'
# Rule id -> action (1 = block) as Defender holds them.
function Get-Asr {
  $p = Get-MpPreference; $m = @{}
  $i = @($p.AttackSurfaceReductionRules_Ids | Where-Object { $_ }); $a = @($p.AttackSurfaceReductionRules_Actions)
  for ($n = 0; $n -lt $i.Count; $n++) { $m[$i[$n].ToLower()] = $a[$n] }
  $m
}
foreach ($id in $ids) {
  $v = $Before[$id]
  if ($v -eq '<absent>') { Remove-MpPreference -AttackSurfaceReductionRules_Ids $id }
  elseif ($null -ne $v) { Add-MpPreference -AttackSurfaceReductionRules_Ids $id -AttackSurfaceReductionRules_Actions ([int]$v) }
}
$now = Get-Asr
Emit 'after.blocking' (@($ids | Where-Object { $now[$_] -eq 1 }).Count)
