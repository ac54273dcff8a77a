Start-Process 'control.exe' -ArgumentList '/name Microsoft.BitLockerDriveEncryption'
