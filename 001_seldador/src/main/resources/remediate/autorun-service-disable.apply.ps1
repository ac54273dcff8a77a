Disable-Svc $Target.Subject
