# Your own settings only: before.<version>\<app>\<value> for each one removed.
foreach ($ver in Get-ChildItem 'HKCU:\Software\Microsoft\Office' -ErrorAction SilentlyContinue | Where-Object { $_.PSChildName -match '^\d+\.\d+$' }) {
  foreach ($app in 'Word', 'Excel', 'PowerPoint', 'Outlook', 'Access', 'Publisher', 'Visio') {
    $sec = "HKCU:\Software\Microsoft\Office\$($ver.PSChildName)\$app\Security"
    foreach ($weak in @('blockcontentexecutionfrominternet', 0), @('vbawarnings', 1)) {
      if ((Get-Reg $sec $weak[0]) -eq $weak[1]) {
        Emit "before.$($ver.PSChildName)\$app\$($weak[0])" $weak[1]
        Remove-ItemProperty -LiteralPath $sec -Name $weak[0]
      }
    }
  }
}
foreach ($root in 'HKCU:\Software\Policies\Microsoft\Office', 'HKLM:\Software\Policies\Microsoft\Office') {
  $set = Get-ChildItem $root -Recurse -ErrorAction SilentlyContinue | Where-Object { $_.PSChildName -eq 'Security' } |
    Where-Object { $p = Get-ItemProperty -LiteralPath $_.PSPath; $p.blockcontentexecutionfrominternet -eq 0 -or $p.vbawarnings -eq 1 }
  if ($set) { Emit 'note' "An organisation policy under $root still loosens macros; Seldador left it alone." }
}
