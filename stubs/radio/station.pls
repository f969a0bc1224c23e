[playlist]
NumberOfEntries=2
File1=http://localhost:8931/live
Title1=Texas Country Live
Length1=-1
File2=http://localhost:8931/files/song.mp3
Title2=Lone Star Morning
Length2=1
Version=2
