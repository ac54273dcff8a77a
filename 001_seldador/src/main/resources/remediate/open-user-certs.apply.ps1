# The current user's certificate store.
Start-Process 'certmgr.msc'
