$ns = 'root/subscription'
$filter = Get-CimInstance -Namespace $ns -ClassName __EventFilter | Where-Object { $_.Name -eq $Target.Subject }
if (-not $filter) { throw "the subscription $($Target.Subject) is no longer there" }
$bindings = @(Get-CimInstance -Namespace $ns -ClassName __FilterToConsumerBinding | Where-Object { $_.Filter.Name -eq $filter.Name })
$consumers = @(Get-CimInstance -Namespace $ns -ClassName __EventConsumer | Where-Object { @($bindings.Consumer.Name) -contains $_.Name })
New-Item -ItemType Directory -Path $Backups -Force | Out-Null
$backup = Join-Path $Backups ('wmi-' + (Get-Date -Format 'yyyyMMdd-HHmmss') + '.xml')
@{ Filter = $filter; Bindings = $bindings; Consumers = $consumers } | Export-Clixml -LiteralPath $backup
Emit 'before.backup' $backup
$bindings | Remove-CimInstance
$consumers | Remove-CimInstance
$filter | Remove-CimInstance
Emit 'after.present' ($null -ne (Get-CimInstance -Namespace $ns -ClassName __EventFilter | Where-Object { $_.Name -eq $Target.Subject }))
Emit 'note' "Its definition is saved in $backup."
