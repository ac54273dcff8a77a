Restore-Svc $Target.Subject
