[playlist]
NumberOfEntries=2
File1=http://radio2.example.com:8000/live
Title1=Radio Two Live
Length1=-1
File2=http://radio2.example.com:8000/talk
Title2=Radio Two Talk
Length2=-1
Version=2
