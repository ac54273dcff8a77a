# Recall & snapshots sits under Privacy & security.
Start-Process 'ms-settings:privacy'
