Start-Process 'windowsdefender://coreisolation'
