foreach ($p in @($Before.Keys)) { Set-NetFirewallProfile -Name $p -Enabled $Before[$p] }
