package bg.go.quatedex
